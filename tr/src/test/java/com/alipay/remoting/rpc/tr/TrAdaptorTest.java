/*
 * Drives the TR client and server end to end through one TrFixture that the whole class shares.
 * Processors on the server are chosen by the request's class name, so each test picks a behaviour
 * by the Java type it sends: String echoes, Long throws, Double stalls, and other types are added
 * in later tests. Tests check three things: the TrRequestCommand objects captured on the client's
 * outbound pipeline, the requests the server records in seen, and the text of the
 * RemotingException that a failed call raises.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.CommandDecoder;
import com.alipay.remoting.CommandEncoder;
import com.alipay.remoting.CommandHandler;
import com.alipay.remoting.Connection;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.tr.TrFixture.Processor;
import com.alipay.remoting.rpc.tr.protocol.TrRequestCommand;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class TrAdaptorTest {

    /**
     * Created once in start and stopped once in stop, so connections and processors persist
     * between tests.
     */
    private static TrFixture                    tr;
    /**
     * The String processor adds each request twice, once from preHandleRequest and once from
     * answer. Tests therefore clear it first and then poll two entries per call.
     */
    private static final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void start() throws Exception {
        tr = new TrFixture();
        tr.server.registerUserProcessor(new Processor<String>(String.class) {
            public RemotingContext preHandleRequest(RemotingContext ctx, Object request) {
                seen.add(request);
                return ctx;
            }

            protected Object answer(String request) {
                seen.add(request);
                return "hello, " + request;
            }
        });
        // The exception's message is expected to come back inside the client's error text.
        tr.server.registerUserProcessor(new Processor<Long>(Long.class) {
            protected Object answer(Long request) {
                throw new IllegalStateException("no longs here");
            }
        });
        // The 500 ms sleep is longer than the 100 ms timeout that failedCallsCarryTheirStatus uses
        // for doubles, so that call times out instead of returning.
        tr.server.registerUserProcessor(new Processor<Double>(Double.class) {
            protected Object answer(Double request) throws Exception {
                Thread.sleep(500);
                return request;
            }
        });
    }

    @AfterClass
    public static void stop() {
        tr.stop();
    }

    /**
     * A synchronous call with a fresh InvokeContext and a 1000 ms timeout; it returns the server's
     * answer object.
     */
    private static Object call(Object request) throws Exception {
        return tr.client.invokeSync(tr.address, request, new InvokeContext(), 1000);
    }

    /**
     * Returns the message of a RemotingException. Other exceptions propagate, and a call that
     * succeeds becomes an AssertionError.
     */
    private static String failure(Object request, int timeoutMillis) throws Exception {
        try {
            tr.client.invokeSync(tr.address, request, new InvokeContext(), timeoutMillis);
        } catch (RemotingException e) {
            return e.getMessage();
        }
        throw new AssertionError("call did not fail");
    }

    @Test
    public void invokeSyncWrapsTheRequestInATrCommand() throws Exception {
        // The first call opens the connection, so the outbound tap can be installed before the
        // calls being checked.
        call("connect");
        BlockingQueue<Object> sent = TrFixture.sent(tr.manager.get(tr.address.substring(0,
            tr.address.indexOf('?'))));
        // Drops the entries that the "connect" call left behind.
        seen.clear();
        assertEquals("hello, a", call("a"));
        TrRequestCommand first = (TrRequestCommand) sent.poll();
        assertEquals("a", seen.poll());
        assertEquals("a", seen.poll());
        assertEquals("hello, b", call("b"));
        TrRequestCommand second = (TrRequestCommand) sent.poll();
        // The address carries no serializeProtocol parameter, so this is the value the client
        // picks itself. Direction 0 marks a two-way request, against 1 for the oneway requests
        // checked below.
        assertEquals(4, first.getRequest().getSerializeProtocol());
        assertEquals(0, first.getRequest().getDirection());
        // Each request gets its own id, so two calls on one connection never share one.
        assertNotEquals(first.getRequest().getId(), second.getRequest().getId());
    }

    @Test
    public void failedCallsCarryTheirStatus() throws Exception {
        // A plain Object has no serialization, so the server cannot encode its reply and reports
        // the failure instead.
        tr.server.registerUserProcessor(new Processor<Boolean>(Boolean.class) {
            protected Object answer(Boolean request) {
                return new Object();
            }
        });
        String unserializable = failure(true, 1000);
        assertTrue(unserializable, unserializable.startsWith(
            "SERVER_EXCEPTION: Serialize TrResponseCommand failed"));
        String thrown = failure(1L, 1000);
        assertTrue(thrown, thrown.startsWith("SERVER_EXCEPTION: Tr command process error!"));
        assertTrue(thrown, thrown.contains("ExceptionMsg: no longs here"));
        // No processor is registered for Integer, so the server names the missing request class.
        assertTrue(failure(1, 1000).startsWith(
            "SERVER_EXCEPTION: No user processor found for request: java.lang.Integer"));
        assertTrue(failure(1.0, 100).startsWith("TIMEOUT"));
    }

    @Test
    public void onewaySendsNoResponse() throws Exception {
        // Counts every inbound message on the client channel, responses included.
        final AtomicInteger reads = new AtomicInteger();
        tr.client.invokeSync(tr.address, "connect", null, 1000);
        Connection conn = tr.manager.get(tr.address.substring(0, tr.address.indexOf('?')));
        // Put first in the pipeline so that it sees each read before any decoding.
        conn.getChannel().pipeline().addFirst(new ChannelInboundHandlerAdapter() {
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                reads.incrementAndGet();
                ctx.fireChannelRead(msg);
            }
        });
        BlockingQueue<Object> sent = TrFixture.sent(conn);
        seen.clear();
        // Oneway is sent both by address string and by the connection's URL, covering both
        // overloads.
        tr.client.oneway(tr.address, "by address", null);
        assertOnewayHandled(sent, "by address");
        tr.client.oneway(conn.getUrl(), "by url", null);
        assertOnewayHandled(sent, "by url");
        // Gives any stray response 200 ms to arrive; zero reads means neither oneway produced a
        // reply.
        Thread.sleep(200);
        assertEquals(0, reads.get());
    }

    private static void assertOnewayHandled(BlockingQueue<Object> sent, String request)
                                                                                      throws Exception {
        // Waits up to 5 s; if nothing was sent, the null result fails on the next line.
        TrRequestCommand command = (TrRequestCommand) sent.poll(5, TimeUnit.SECONDS);
        // Direction 1 is what the oneway path writes, as opposed to 0 for invokeSync.
        assertEquals(1, command.getRequest().getDirection());
        assertEquals(request, command.getRequest().getAppRequest());
        assertEquals(request, seen.poll(5, TimeUnit.SECONDS));
        assertEquals(request, seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void asyncProcessorAnswersOnce() throws Exception {
        final BlockingQueue<Object> second = new LinkedBlockingQueue<Object>();
        // The processor answers from its own thread twice. Only the first response may go out; the
        // second must raise IllegalStateException, which the test collects in second.
        tr.server.registerUserProcessor(new AsyncUserProcessor<Short>() {
            public String interest() {
                return Short.class.getName();
            }

            public void handleRequest(RemotingContext ctx, final AsyncContext async,
                                      final Short request) {
                new Thread() {
                    public void run() {
                        async.sendResponse(request + 1);
                        try {
                            async.sendResponse(request + 2);
                        } catch (IllegalStateException e) {
                            second.add(e);
                        }
                    }
                }.start();
            }
        });
        // (short) 1 + 1 widens to int, so the reply is Integer 2, which matches the boxed expected
        // value.
        assertEquals(2, call((short) 1));
        assertTrue(second.poll(5, TimeUnit.SECONDS) instanceof IllegalStateException);
    }

    @Test
    public void requestsRunOnTheChosenExecutor() throws Exception {
        // processInIOThread keeps the request on the server's IO worker, whose thread names start
        // with protocol-server-worker.
        tr.server.registerUserProcessor(new Processor<Character>(Character.class) {
            public boolean processInIOThread() {
                return true;
            }

            protected Object answer(Character request) {
                return Thread.currentThread().getName();
            }
        });
        final ExecutorService own = Executors.newSingleThreadExecutor();
        // The selector throws if it is consulted. A Float answer from a thread named pool-..., the
        // prefix of the Executors default thread factory, therefore shows that own handled the
        // request.
        tr.server.registerUserProcessor(new Processor<Float>(Float.class) {
            public Executor getExecutor() {
                return own;
            }

            public ExecutorSelector getExecutorSelector() {
                return new ExecutorSelector() {
                    public Executor select(String requestClass, Object requestHeader) {
                        throw new AssertionError("no header to select by");
                    }
                };
            }

            protected Object answer(Float request) {
                return Thread.currentThread().getName();
            }
        });
        // Sets no executor, so the request runs on the default executor, whose threads are named
        // remoting-default-executor....
        tr.server.registerUserProcessor(new Processor<Boolean>(Boolean.class) {
            protected Object answer(Boolean request) {
                return Thread.currentThread().getName();
            }
        });
        assertTrue(((String) call('c')).startsWith("protocol-server-worker"));
        assertTrue(((String) call(1f)).startsWith("pool-"));
        assertTrue(((String) call(true)).startsWith("remoting-default-executor"));
        own.shutdown();
    }

    @Test
    public void processorManagerPrefersTheRpcProtocolExecutor() {
        // An array slot lets the anonymous handler see later changes to the executor it returns.
        final ExecutorService rpcExecutor = Executors.newSingleThreadExecutor();
        final ExecutorService[] registered = { rpcExecutor };
        final CommandHandler handler = new TrCommandHandler() {
            public ExecutorService getDefaultExecutor() {
                return registered[0];
            }
        };
        TrProcessorManager manager = new TrProcessorManager();
        // Captured before any protocol is registered, so it is the manager's own executor that the
        // fallback must return.
        ExecutorService own = manager.getDefaultExecutor();
        // Only getCommandHandler is used by the manager here; the other parts can stay null.
        ProtocolManager.registerProtocol(new Protocol() {
            public CommandEncoder getEncoder() {
                return null;
            }

            public CommandDecoder getDecoder() {
                return null;
            }

            public HeartbeatTrigger getHeartbeatTrigger() {
                return null;
            }

            public CommandHandler getCommandHandler() {
                return handler;
            }
        }, ProtocolCode.fromBytes((byte) 1));
        // While the handler registered under protocol code 1 offers an executor, the manager
        // returns it instead of its own.
        assertSame(rpcExecutor, manager.getDefaultExecutor());
        // With a null executor, the manager falls back to the same instance it returned before.
        registered[0] = null;
        assertSame(own, manager.getDefaultExecutor());
        rpcExecutor.shutdown();
    }

    /** Travels only through its custom serialization. */
    public static class Point {
        /**
         * The only state, written as decimal text by the custom serialization below.
         */
        final int x;

        Point(int x) {
            this.x = x;
        }
    }

    /** Its custom serialization reads back a Point. */
    public static class Liar {
    }

    /** Its custom serialization cannot read it back. */
    public static class Unreadable {
    }

    @Test
    public void customSerializationCarriesAppObjects() throws Exception {
        final AtomicInteger written = new AtomicInteger();
        // Writes x as UTF-8 text and parses it back from offset to the end, e.g. Point(21) travels
        // as "21" and returns as Point(21).
        SerializationUtil.registerCustom(Point.class.getName(), new CustomSerialization<Object>() {
            public byte[] serialize(byte protocol, Object point) {
                written.incrementAndGet();
                return String.valueOf(((Point) point).x).getBytes(StandardCharsets.UTF_8);
            }

            public Object deserialize(byte protocol, byte[] bytes, int offset) {
                return new Point(Integer.parseInt(new String(bytes, offset, bytes.length - offset,
                    StandardCharsets.UTF_8)));
            }
        });
        // Serializes a Liar to one byte and anything else to none. Reading fails on an empty array
        // and otherwise yields Point(0), so a Liar comes back as a Point and an Unreadable cannot
        // be read at all.
        CustomSerialization<Object> broken = new CustomSerialization<Object>() {
            public byte[] serialize(byte protocol, Object object) {
                return new byte[object instanceof Liar ? 1 : 0];
            }

            public Object deserialize(byte protocol, byte[] bytes, int offset) throws IOException {
                if (bytes.length == 0) {
                    throw new IOException("cannot read");
                }
                return new Point(0);
            }
        };
        SerializationUtil.registerCustom(Liar.class.getName(), broken);
        SerializationUtil.registerCustom(Unreadable.class.getName(), broken);
        tr.server.registerUserProcessor(new Processor<Point>(Point.class) {
            protected Object answer(Point request) {
                // Doubles the coordinate: 21 in, 42 out.
                return new Point(request.x * 2);
            }
        });
        tr.server.registerUserProcessor(new Processor<Liar>(Liar.class) {
            protected Object answer(Liar request) {
                return request;
            }
        });
        // The request itself uses no custom serialization; only its Unreadable reply meets the
        // broken one.
        tr.server.registerUserProcessor(new Processor<StringBuilder>(StringBuilder.class) {
            protected Object answer(StringBuilder request) {
                return new Unreadable();
            }
        });

        assertEquals(42, ((Point) call(new Point(21))).x);
        // One write for the request and one for the reply; the counter shows the custom serializer
        // was used both ways.
        assertEquals(2, written.get());
        // The Liar's byte reads back as a Point while the header still names Liar, and the error
        // text reports that mismatch.
        String mismatch = failure(new Liar(), 1000);
        assertTrue(mismatch, mismatch.contains("app clazz in header is not in line"));
        // The reply serializes to zero bytes and cannot be read back, so the call fails with a
        // codec error.
        assertTrue(failure(new StringBuilder(), 1000).startsWith("CODEC_EXCEPTION"));
    }
}
