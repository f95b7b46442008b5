package example.tr;

import com.alipay.remoting.ConnectionEventHandler;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.rpc.ProtocolConnectionFactory;
import com.alipay.remoting.rpc.ProtocolServer;
import com.alipay.remoting.rpc.QueryAddressParser;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.rpc.tr.RpcClientAdaptorRemoting;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;
import com.alipay.remoting.util.GlobalSwitch;
import com.taobao.remoting.impl.ConnectionHeartBeat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the TR adaptor: registers TrProtocol, starts a server with a user processor
 * for String requests and one for heartbeats, then calls it through RpcClientAdaptorRemoting on a
 * protocol-13 address. Run with an optional port (default 12200).
 */
public class TrExample {

    /**
     * Registers TrProtocol under its protocol code, then starts a ProtocolServer whose user
     * processors answer String requests with a greeting and heartbeat requests with a single byte.
     * On the client side, a DefaultConnectionManager is built on a query address parser and
     * initialised before the adaptor uses it. The address carries protocol=13 as a query. A sync
     * call and a oneway call each count down the shared latch on the server, and main waits up to
     * two seconds for both before it removes the connections and stops the server.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12200;
        // The protocol is registered before the server starts and before any connection is made.
        ProtocolManager.registerProtocol(new TrProtocol(),
            ProtocolCode.fromBytes(TrProtocol.PROTOCOL_CODE));

        // There are two counts, one for the invokeSync request and one for the oneway request.
        final CountDownLatch received = new CountDownLatch(2);
        ProtocolServer server = new ProtocolServer(port);
        server.registerUserProcessor(new UserProcessor<String>() {
            public String interest() {
                return String.class.getName();
            }

            public Object handleRequest(RemotingContext ctx, String request) {
                System.out.println("server got: " + request);
                received.countDown();
                return "hello, " + request;
            }
        });
        server.registerUserProcessor(new UserProcessor<ConnectionHeartBeat>() {
            public String interest() {
                return ConnectionHeartBeat.class.getName();
            }

            // Heartbeats get a fixed reply of the byte 1 and do not count down the latch.
            public Object handleRequest(RemotingContext ctx, ConnectionHeartBeat request) {
                return (byte) 1;
            }
        });
        server.start("127.0.0.1");

        QueryAddressParser parser = new QueryAddressParser();
        DefaultConnectionManager manager = new DefaultConnectionManager(
            new ProtocolConnectionFactory(), parser, new ConnectionEventHandler(new GlobalSwitch()));
        manager.init();
        RpcClientAdaptorRemoting client = new RpcClientAdaptorRemoting(parser, manager);
        String address = "127.0.0.1:" + port + "?protocol=13";

        System.out.println("invokeSync answered: "
                           + client.invokeSync(address, "world", new InvokeContext(), 1000));
        client.oneway(address, "one-way world", new InvokeContext());
        // A oneway call returns without an answer, so the latch is what shows that the server saw
        // the request; the result of await is ignored.
        received.await(2, TimeUnit.SECONDS);

        // The client's connections are closed before the server stops.
        manager.removeAll();
        server.stop();
    }
}
