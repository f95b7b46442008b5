/*
 * Builds a request either with a fresh id from a shared counter or with a given id, which is what
 * the decoder uses for incoming frames.
 */
package example.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.msg.RequestCommand;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request of the example; each new one takes the next id.
 */
public class DemoRequest extends DemoCommand implements RequestCommand {

    private static final long          serialVersionUID = 1L;
    /**
     * The counter is shared by every instance, and the first id it hands out is 1.
     */
    private static final AtomicInteger IDS              = new AtomicInteger();

    public DemoRequest(CommandCode cmdCode, String text) {
        this(IDS.incrementAndGet(), cmdCode, text);
    }

    public DemoRequest(int id, CommandCode cmdCode, String text) {
        super(id, cmdCode, text);
    }
}
