/*
 * Exercises a MessageClient's group calls against three local servers that play different parts.
 * The first server answers echo requests. The second has its echo processor replaced by a
 * Recorder, so echo requests sent there get no answer. The third loses its connection before each
 * test. Group "one" holds only the answering connection, and group "all" holds all three, so
 * single-group calls take the normal path while group-all calls see one success, one timeout and
 * one communication error. Further tests cover missing groups, null arguments, a response whose
 * decoding throws, failing or rejecting processors, pipelined requests and a response that arrives
 * after its timeout.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.Connection;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.RemotingProcessor;
import com.alipay.remoting.exception.RemotingException;

import example.msg.DemoCommandCode;
import example.msg.DemoRequest;
import example.msg.DemoResponse;
import example.msg.DemoResponse.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.alipay.remoting.msg.MsgFixture.*;
import static org.junit.Assert.*;

/** Client group calls to an answering server, a silent one and a closed connection. */
public class GroupRemotingTest {

    /**
     * Index 0 answers, index 1 stays silent on echo, and index 2 loses its connection. Every
     * server is built with the shared recorder, which the oneway test polls for what server 0
     * received.
     */
    private MessageServer[] servers = new MessageServer[3];
    private String[]        addresses = new String[3];
    private Recorder        recorder  = new Recorder();
    private MessageClient   client;
    private Connection      talking, silent, closed;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < servers.length; i++) {
            int port = freePort();
            addresses[i] = "127.0.0.1:" + port;
            servers[i] = server(port, recorder);
            servers[i].start("127.0.0.1");
        }
        // Replacing the echo processor on server 1 with a fresh Recorder leaves echo requests
        // there unanswered, and the group-all tests read that as TIMEOUT.
        servers[1].registerProcessor(DemoCommandCode.ECHO, new Recorder());
        client = client(null, new Recorder());
        talking = client.createConnection(addresses[0], 1, 1000);
        silent = client.createConnection(addresses[1], 1, 1000);
        // Every connection is made while its server is up, and the third is closed only after
        // grouping, so it stays a member of group all.
        closed = client.createConnection(addresses[2], 1, 1000);
        client.addConnectionToGroup("one", talking);
        for (Connection conn : new Connection[] { talking, silent, closed }) {
            client.addConnectionToGroup("all", conn);
        }
        closed.close();
        // Waiting on the close future makes sure the channel is really closed before any test
        // sends to it.
        closed.getChannel().closeFuture().await();
    }

    @After
    public void tearDown() {
        client.stop();
        for (MessageServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void groupCallsReachTheChosenConnection() throws Exception {
        // The plain sync form and the form with a one-second timeout both reach server 0, because
        // group one holds only that connection.
        assertEquals("SUCCESS server got: a", client.invokeGroupSync("one", echo("a")).toString());
        assertEquals("SUCCESS server got: b",
            client.invokeGroupSync("one", echo("b"), 1, TimeUnit.SECONDS).toString());
        Callback callback = new Callback();
        client.invokeGroupWithCallback("one", echo("c"), callback);
        assertEquals("SUCCESS server got: c", callback.next().toString());
        client.invokeGroupWithCallback("one", echo("d"), callback, 1, TimeUnit.SECONDS);
        assertEquals("SUCCESS server got: d", callback.next().toString());
        // A SILENT request gets no answer, so the oneway call is checked through the text that
        // server 0's recorder took in.
        client.invokeGroupOneway("one", new DemoRequest(SILENT, "e"));
        assertEquals("e", recorder.received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void emptyGroupAndSilentPeer() throws Exception {
        // Group none was never created. The sync and callback forms answer with NO_CONNECTION
        // instead of throwing, while oneway has no answer to carry that status and throws.
        assertEquals(Status.NO_CONNECTION, status(client.invokeGroupSync("none", echo("a"))));
        Callback callback = new Callback();
        client.invokeGroupWithCallback("none", echo("b"), callback);
        assertEquals(Status.NO_CONNECTION, status(callback.next()));
        try {
            client.invokeGroupOneway("none", echo("c"));
            fail();
        } catch (RemotingException expected) {
        }
        DemoRequest unanswered = new DemoRequest(SILENT, "d");
        // A SILENT request to the answering server times out after 100 ms and comes back as a
        // TIMEOUT response rather than an exception.
        assertEquals(Status.TIMEOUT,
            status(client.invokeGroupSync("one", unanswered, 100, TimeUnit.MILLISECONDS)));
        client.invokeGroupWithCallback("one", new DemoRequest(SILENT, "e"), callback, 100,
            TimeUnit.MILLISECONDS);
        assertEquals(Status.TIMEOUT, status(callback.next()));
    }

    @Test
    public void undecodableResponseReachesTheCallbackAsAnException() throws Exception {
        final IllegalStateException undecodable = new IllegalStateException("bad content");
        Callback callback = new Callback();
        // The future is driven by hand, with id 1, the test callback and an executor that runs
        // each task at once on the calling thread.
        SingleInvokeFuture future = new SingleInvokeFuture(FACTORY, 1, callback, new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // This response's decodeContent throws, and the test expects that very exception object to
        // be what the callback receives.
        future.putResponse(new DemoResponse(1, Status.SUCCESS, null) {
            public void decodeContent() {
                throw undecodable;
            }
        });
        future.executeInvokeCallback();
        assertSame(undecodable, callback.results.poll());
    }

    @Test
    public void nullArgumentsAreRefused() throws Exception {
        Callback callback = new Callback();
        // Each row nulls one of group, request, callback or time unit, and every row must be
        // refused with a RemotingException.
        Object[][] calls = { { null, echo("a"), callback, TimeUnit.SECONDS },
                { "one", null, callback, TimeUnit.SECONDS }, { "one", echo("b"), null, TimeUnit.SECONDS },
                { "one", echo("c"), callback, null } };
        for (Object[] call : calls) {
            try {
                client.invokeGroupWithCallback((String) call[0], (RequestCommand) call[1],
                    (Callback) call[2], 1, (TimeUnit) call[3]);
                fail();
            } catch (RemotingException expected) {
            }
        }
        try {
            client.invokeGroupSync(null, echo("d"));
            fail();
        } catch (RemotingException expected) {
        }
    }

    @Test
    public void groupAllCallsAnswerEveryConnection() throws Exception {
        // Each connection in group all gets the request, and 300 ms bounds the wait for the silent
        // one.
        Map<Connection, ResponseCommand> responses = client.invokeGroupAllSync("all", echo("a"),
            300, TimeUnit.MILLISECONDS);
        assertAllAnswered(responses, "a");
        Callback callback = new Callback();
        client.invokeGroupAllWithCallback("all", echo("b"), callback, 300, TimeUnit.MILLISECONDS);
        assertAllAnswered(callback.<Map<Connection, ResponseCommand>> next(), "b");

        // A missing group gives null from the sync form but an empty map to the callback.
        assertNull(client.invokeGroupAllSync("none", echo("c"), 1, TimeUnit.SECONDS));
        client.invokeGroupAllWithCallback("none", echo("d"), callback, 1, TimeUnit.SECONDS);
        assertTrue(callback.<Map<?, ?>> next().isEmpty());
    }

    private void assertAllAnswered(Map<Connection, ResponseCommand> responses, String text) {
        // There are three entries, because the closed connection still counts.
        assertEquals(3, responses.size());
        // waitDone decodes only when every connection answered in time
        ((DemoResponse) responses.get(talking)).decodeContent();
        assertEquals("SUCCESS server got: " + text, responses.get(talking).toString());
        // Server 1 never answers echo, so its entry is a TIMEOUT; the closed connection gives
        // COMM_ERROR.
        assertEquals(Status.TIMEOUT, status(responses.get(silent)));
        assertEquals(Status.COMM_ERROR, status(responses.get(closed)));
    }

    @Test
    public void failingProcessorsAreAnsweredWithErrors() throws Exception {
        CommandCode failing = new DemoCommandCode((short) 7);
        // Code 7 gets a processor that throws, and the server answers with COMM_ERROR whose text
        // is the exception's message.
        servers[0].registerProcessor((byte) 0, failing, new RemotingProcessor<DemoRequest>() {
            public void process(RemotingContext ctx, DemoRequest msg, ExecutorService executor) {
                throw new IllegalStateException("processor failed");
            }
        });
        DemoResponse error = (DemoResponse) client.invokeGroupSync("one", new DemoRequest(failing,
            "a"));
        assertEquals("COMM_ERROR processor failed", error.toString());

        // An executor that is shut down before use rejects every task, so the request is answered
        // with SERVER_BUSY.
        ExecutorService rejecting = Executors.newSingleThreadExecutor();
        rejecting.shutdown();
        servers[0].registerDefaultExecutor((byte) 0, rejecting);
        assertEquals(Status.SERVER_BUSY, status(client.invokeGroupSync("one", echo("b"))));
    }

    @Test
    public void batchedRequestsAndLateResponses() throws Exception {
        DemoRequest first = echo("first"), second = echo("second");
        SingleInvokeFuture[] futures = new SingleInvokeFuture[2];
        for (DemoRequest request : new DemoRequest[] { first, second }) {
            // The futures are registered on the connection by request id before the writes, so
            // each response finds its future; no callback or executor is given.
            SingleInvokeFuture future = new SingleInvokeFuture(FACTORY, request.getId(), null, null);
            talking.addInvokeFuture(future);
            // Fills index 0 first, then index 1.
            futures[futures[0] == null ? 0 : 1] = future;
            // write without flush queues both requests, and the single flush below sends them
            // together, so both frames can reach the server in one read.
            talking.getChannel().write(request);
        }
        talking.getChannel().flush();
        assertEquals("SUCCESS server got: first", futures[0].waitResponse(1000).toString());
        assertEquals("SUCCESS server got: second", futures[1].waitResponse(1000).toString());

        // Replaces the SILENT processor on server 0 with one that answers after 300 ms, past the
        // 100 ms timeout below.
        servers[0].registerProcessor(SILENT, new AbstractMessageRemotingProcessor<DemoRequest>() {
            public void doProcess(RemotingContext ctx, DemoRequest msg) throws Exception {
                Thread.sleep(300);
                ctx.writeAndFlush(new DemoResponse(msg.getId(), Status.SUCCESS, "late"));
            }
        });
        assertEquals(Status.TIMEOUT,
            status(client.invokeGroupSync("one", new DemoRequest(SILENT, "a"), 100,
                TimeUnit.MILLISECONDS)));
        // After the late answer has had time to arrive, the test checks that the stray response
        // left the connection fine and that a fresh call still works.
        Thread.sleep(400);
        assertTrue(talking.isFine());
        assertEquals("SUCCESS server got: b", client.invokeGroupSync("one", echo("b")).toString());
    }
}
