package example.msg;

import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.msg.AbstractMessageRemotingProcessor;

/**
 * Answers a request with its text behind a name, through the command factory it was registered
 * with.
 */
public class EchoProcessor extends AbstractMessageRemotingProcessor<DemoRequest> {

    private final String name;

    public EchoProcessor(String name) {
        this.name = name;
    }

    @Override
    public void doProcess(RemotingContext ctx, DemoRequest msg) {
        msg.decodeContent();
        ctx.writeAndFlush(((DemoCommandFactory) getFactory()).createResponse(msg, name + " got: "
                                                                                  + msg.getText()));
    }
}
