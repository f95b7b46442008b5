/*
 * Checks the heartbeat cycle of an idle TR client. The heartbeat interval property is set to 1
 * only while the fixture is built; after that, the connection sends ConnectionHeartBeat requests,
 * and a server processor answers each with the current value of answer. The test watches the
 * channel's HEARTBEAT_COUNT attribute rise while answers are rejected and fall back to zero when
 * they are accepted. It then lets beats go unanswered until the count reaches three and the
 * connection is no longer fine.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.Connection;
import com.alipay.remoting.rpc.QueryAddressParser;
import com.alipay.remoting.rpc.tr.TrFixture.Processor;
import com.alipay.remoting.rpc.tr.protocol.TrRequestCommand;
import com.taobao.remoting.impl.ConnectionHeartBeat;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.alipay.remoting.rpc.tr.TrFixture.waitFor;
import static org.junit.Assert.*;

public class TrHeartbeatTest {

    /**
     * Written by the test thread and read by the server's processor thread, hence volatile.
     */
    private volatile Object answer;

    /**
     * Builds a condition for waitFor: it holds when whether the count is above zero matches
     * raised.
     */
    private Callable<Boolean> count(final Connection conn, final boolean raised) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return conn.getChannel().attr(Connection.HEARTBEAT_COUNT).get() > 0 == raised;
            }
        };
    }

    @Test
    public void idleClientSendsHeartbeatsAndClosesAfterThreeFailures() throws Exception {
        System.setProperty("bolt.tcp.heartbeat.interval", "1");
        TrFixture tr;
        try {
            tr = new TrFixture();
        } finally {
            // Cleared in finally, even if construction fails, so the short interval does not reach
            // other tests.
            System.clearProperty("bolt.tcp.heartbeat.interval");
        }
        tr.server.registerUserProcessor(new Processor<ConnectionHeartBeat>(ConnectionHeartBeat.class) {
            protected Object answer(ConnectionHeartBeat request) throws Exception {
                // A null answer delays the reply by 1500 ms, leaving the beat unanswered in time.
                if (answer == null) {
                    Thread.sleep(1500);
                }
                return answer;
            }
        });
        answer = (byte) 0;
        final Connection conn = tr.manager.getAndCreateIfAbsent(new QueryAddressParser()
            .parse(tr.address + "&serializeProtocol=2"));
        TrRequestCommand beat = (TrRequestCommand) TrFixture.sent(conn).poll(5, TimeUnit.SECONDS);
        assertEquals(2, beat.getRequest().getSerializeProtocol());
        assertTrue(beat.getRequest().getAppRequest() instanceof ConnectionHeartBeat);
        // A byte 0 reply is not taken as a good answer, so the count rises.
        waitFor(count(conn, true));
        // An Integer 1 is taken as a good answer and the count returns to zero.
        answer = 1;
        waitFor(count(conn, false));
        // A String reply is rejected like byte 0.
        answer = "no";
        waitFor(count(conn, true));
        // A byte 1 reply is accepted, and the count drops back to zero.
        answer = (byte) 1;
        waitFor(count(conn, false));
        // Unanswered beats time out; after three, the next trigger closes the connection.
        answer = null;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return conn.getChannel().attr(Connection.HEARTBEAT_COUNT).get() >= 3;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !conn.isFine();
            }
        });
        // After the old connection fails, a direct heartbeat call on the same address still gets
        // the processor's current answer back.
        answer = (byte) 1;
        assertEquals(answer, tr.client.invokeSync(tr.address, new ConnectionHeartBeat(tr.address),
            null, 1000));
        tr.stop();
    }
}
