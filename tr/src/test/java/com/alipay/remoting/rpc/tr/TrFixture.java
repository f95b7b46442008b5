/*
 * Builds a TR server and a client for tests. A static block registers TrProtocol under its code
 * when the class loads. The constructor starts a ProtocolServer on a free loopback port, then
 * builds a connection manager and an RpcClientAdaptorRemoting that share one QueryAddressParser.
 * Helpers tap the client's outbound writes, poll a condition until a deadline, and turn a
 * per-class answer method into a UserProcessor.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.Connection;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.rpc.ProtocolConnectionFactory;
import com.alipay.remoting.rpc.ProtocolEncoder;
import com.alipay.remoting.rpc.ProtocolServer;
import com.alipay.remoting.rpc.QueryAddressParser;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertTrue;

/** A TR server on a free loopback port and a client of it, as the host wires them. */
public class TrFixture {

    static {
        // Done once per class load, before any connection exists, so that commands carrying this
        // protocol code find TrProtocol's encoder, decoder and handler.
        ProtocolManager.registerProtocol(new TrProtocol(),
            ProtocolCode.fromBytes(TrProtocol.PROTOCOL_CODE));
    }

    public final ProtocolServer           server;
    public final String                   address;
    public final DefaultConnectionManager manager;
    public final RpcClientAdaptorRemoting client;

    public TrFixture() throws Exception {
        // Port 0 makes the OS pick a free port. The socket is closed again so that the server can
        // bind that port.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        server = new ProtocolServer(socket.getLocalPort());
        server.start("127.0.0.1");
        // The protocol query parameter goes to the parser along with the address, and tests strip
        // everything from '?' on when looking up connections.
        address = "127.0.0.1:" + socket.getLocalPort() + "?protocol=13";
        QueryAddressParser parser = new QueryAddressParser();
        manager = new DefaultConnectionManager(new ProtocolConnectionFactory(), parser, null);
        // The manager must be initialised before the client built on it opens connections.
        manager.init();
        client = new RpcClientAdaptorRemoting(parser, manager);
    }

    public void stop() {
        // Client connections are removed before the server they point at stops.
        manager.removeAll();
        server.stop();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to about 6 s. The assertion fails on the first check after the
        // deadline if the condition still does not hold.
        long end = System.currentTimeMillis() + 6000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The commands that the client writes on the connection from now on. */
    public static BlockingQueue<Object> sent(Connection conn) {
        final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
        ChannelPipeline pipeline = conn.getChannel().pipeline();
        // Outbound writes travel from the pipeline's tail toward its head. A handler added just
        // after ProtocolEncoder therefore sees each message before it is encoded, that is, the
        // command object rather than bytes.
        pipeline.addAfter(pipeline.context(ProtocolEncoder.class).name(), null,
            new ChannelOutboundHandlerAdapter() {
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    sent.add(msg);
                    // Passes the message and its promise on unchanged, so the write still
                    // completes.
                    ctx.write(msg, promise);
                }
            });
        return sent;
    }

    /** A processor for requests of the class that answers with what answer returns. */
    public abstract static class Processor<T> implements UserProcessor<T> {
        private final Class<T> clazz;

        public Processor(Class<T> clazz) {
            this.clazz = clazz;
        }

        public String interest() {
            // The server matches processors by this name against the request's class name.
            return clazz.getName();
        }

        public Object handleRequest(RemotingContext ctx, T request) throws Exception {
            return answer(request);
        }

        protected abstract Object answer(T request) throws Exception;
    }
}
