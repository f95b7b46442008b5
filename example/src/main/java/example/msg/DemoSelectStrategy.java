/*
 * Copies the connections that report isFine into a new list and draws an index from the current
 * thread's random source. The request and the group name play no part in the choice.
 */
package example.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.msg.FilterConnectionSelectStrategy;
import com.alipay.remoting.msg.RequestCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one live connection of the group at random; null when there is none.
 */
public class DemoSelectStrategy implements FilterConnectionSelectStrategy {

    @Override
    public Connection select(RequestCommand request, String group, List<Connection> connectionList) {
        List<Connection> live = new ArrayList<Connection>();
        for (Connection conn : connectionList) {
            if (conn.isFine()) {
                live.add(conn);
            }
        }
        // An empty or all-dead list gives null. With three live connections, the index is drawn
        // from 0 to 2.
        return live.isEmpty() ? null : live.get(ThreadLocalRandom.current().nextInt(live.size()));
    }
}
