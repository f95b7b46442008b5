/*
 * Runs a round trip in each direction between a server and a client in one process. The server
 * gets the demo codec and an echo processor and is started first. The client gets the same codec,
 * the address parser, a heartbeat trigger and its own echo processor, and init runs before it
 * registers the processor and connects. The client first reaches the server through a group. Then
 * the server finds the connection it accepted in its default group, puts it into a group and
 * pushes a request that the client's processor answers, while a latch holds main until the
 * callback fires or two seconds pass.
 */
package example.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.msg.Constants;
import com.alipay.remoting.msg.MessageClient;
import com.alipay.remoting.msg.MessageServer;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A MessageServer and a MessageClient on a loopback port: the client calls a group that holds its
 * connection to the server, then the server puts the client's connection into a group and sends to
 * that group. Run with an optional port (default 12345).
 */
public class MessageExample {

    public static void main(String[] args) throws Exception {
        // A first argument, if given, must parse as an int.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12345;
        DemoCommandFactory factory = new DemoCommandFactory();

        MessageServer server = new MessageServer(factory, new DemoSelectStrategy(), port);
        server.setMessageToByteEncoder(DemoEncoder.class);
        server.setByteToMessageDecoder(DemoDecoder.class);
        server.registerProcessor(DemoCommandCode.ECHO, new EchoProcessor("server"));
        server.start("127.0.0.1");

        MessageClient client = new MessageClient(factory, new DemoSelectStrategy());
        client.setEncoder(DemoEncoder.class);
        client.setDecoder(DemoDecoder.class);
        client.setAddressParser(new DemoAddressParser());
        client.setTrigger(new HeartbeatTrigger() {
            @Override
            public void heartbeatTriggered(ChannelHandlerContext ctx) {
                System.out.println("client idle on " + ctx.channel());
            }
        });
        client.init();
        client.registerProcessor(DemoCommandCode.ECHO, new EchoProcessor("client"));

        Connection conn = client.createConnection("127.0.0.1:" + port, 1, 1000);
        client.addConnectionToGroup("servers", conn);
        System.out.println("client -> group servers: "
                           + client.invokeGroupSync("servers", new DemoRequest(DemoCommandCode.ECHO,
                               "hello server")));

        // Takes the first connection in the server's default group; with only this client
        // connected and its sync call already answered, that is the connection the server
        // accepted.
        Connection accepted = server.getConnectionManager().getAll(Constants.DEFAULT_GROUP).get(0);
        server.addConnectionToGroup("clients", accepted);
        final CountDownLatch answered = new CountDownLatch(1);
        server.sendToGroup("clients", new DemoRequest(DemoCommandCode.ECHO, "hello client"),
            new InvokeCallback() {
                @Override
                public void onResponse(Object result) {
                    System.out.println("server -> group clients: " + result);
                    answered.countDown();
                }

                @Override
                public void onException(Throwable e) {
                    e.printStackTrace();
                    answered.countDown();
                }

                @Override
                public Executor getExecutor() {
                    return null;
                }
            }, 1, TimeUnit.SECONDS);
        // Waits at most two seconds, longer than the one-second send timeout, so a timeout answer
        // can still arrive; the result of await is ignored.
        answered.await(2, TimeUnit.SECONDS);

        client.stop();
        server.stop();
    }
}
