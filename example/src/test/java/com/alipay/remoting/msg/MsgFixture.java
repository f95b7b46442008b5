/*
 * Builds message servers and clients that share FACTORY and carry the example's codec and select
 * strategy, an EchoProcessor under ECHO and a given Recorder under SILENT. Alongside them are
 * waits for tests: waitFor polls a condition, accepted finds the server side of a client's
 * connection, and Recorder.received and Callback.next hand over asynchronous results. Each wait
 * fails the test after about five seconds.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.RemotingContext;

import example.msg.DemoAddressParser;
import example.msg.DemoCommandCode;
import example.msg.DemoCommandFactory;
import example.msg.DemoDecoder;
import example.msg.DemoEncoder;
import example.msg.DemoRequest;
import example.msg.DemoResponse;
import example.msg.DemoSelectStrategy;
import example.msg.EchoProcessor;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Servers and clients wired with the example's caller classes, and helpers to wait on them. */
public class MsgFixture {

    public static final DemoCommandFactory FACTORY = new DemoCommandFactory();
    /** Requests under this code are recorded and never answered. */
    public static final DemoCommandCode    SILENT  = new DemoCommandCode((short) 9);

    /**
     * Binding port 0 lets the system pick a free port, but the socket is closed again before
     * returning, so the number is only known to be free at that moment.
     */
    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Configures the server but does not start it.
     */
    public static MessageServer server(int port, Recorder recorder) {
        MessageServer server = new MessageServer(FACTORY, new DemoSelectStrategy(), port);
        server.setMessageToByteEncoder(DemoEncoder.class);
        server.setByteToMessageDecoder(DemoDecoder.class);
        server.registerProcessor(DemoCommandCode.ECHO, new EchoProcessor("server"));
        server.registerProcessor(SILENT, recorder);
        return server;
    }

    public static MessageClient client(HeartbeatTrigger trigger, Recorder recorder) {
        MessageClient client = new MessageClient(FACTORY, new DemoSelectStrategy());
        client.setEncoder(DemoEncoder.class);
        client.setDecoder(DemoDecoder.class);
        client.setAddressParser(new DemoAddressParser());
        client.setTrigger(trigger);
        // Unlike server(), the client is initialised here, after its codec, address parser and
        // trigger are set and before its processors are registered.
        client.init();
        client.registerProcessor(DemoCommandCode.ECHO, new EchoProcessor("client"));
        client.registerProcessor(SILENT, recorder);
        return client;
    }

    public static DemoRequest echo(String text) {
        return new DemoRequest(DemoCommandCode.ECHO, text);
    }

    /**
     * Checks the condition and, while it is false, fails once 5000 ms have passed, else sleeps 20
     * ms. Since the deadline is tested before the sleep, a last check can come about 20 ms late.
     * Exceptions thrown by the condition propagate.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The accepted connection of the server for the client's connection. */
    public static Connection accepted(final MessageServer server, final Connection clientConn)
                                                                                              throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getClientsCountByGroupId(Constants.DEFAULT_GROUP) > 0;
            }
        });
        // The server side's remote address equals the client channel's local address, which picks
        // the right one among several clients. If only other clients' connections are there yet,
        // this fails without waiting more.
        for (Connection conn : server.getConnectionManager().getAll(Constants.DEFAULT_GROUP)) {
            if (conn.getRemoteAddress().equals(clientConn.getChannel().localAddress())) {
                return conn;
            }
        }
        throw new AssertionError("no accepted connection");
    }

    /** Records what its requests carry and answers none. */
    public static class Recorder extends AbstractMessageRemotingProcessor<DemoRequest> {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        @Override
        public void doProcess(RemotingContext ctx, DemoRequest msg) {
            // Nothing is written back, so a synchronous caller ends with the framework's timeout
            // response.
            msg.decodeContent();
            received.add(msg.getText());
        }
    }

    /** Queues whatever any kind of callback gets. */
    public static class Callback implements InvokeCallback, GroupInvokeCallback,
                                GroupAllConnectionInvokeCallBack {
        /**
         * One queue takes responses, group result maps and exceptions, so tests tell them apart
         * only by type.
         */
        public final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        public void onResponse(Object result) {
            results.add(result);
        }

        public void onResponse(Map responseCommandMap) {
            results.add(responseCommandMap);
        }

        public void onException(Throwable e) {
            results.add(e);
        }

        public Executor getExecutor() {
            return null;
        }

        @SuppressWarnings("unchecked")
        public <T> T next() throws InterruptedException {
            // The cast is unchecked, so a result of another type than the caller expects fails
            // with ClassCastException at the caller's assignment.
            Object result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback in time", result);
            return (T) result;
        }
    }

    /**
     * An exception taken from Callback.results makes this cast throw ClassCastException.
     */
    public static DemoResponse.Status status(Object response) {
        return ((DemoResponse) response).getStatus();
    }
}
