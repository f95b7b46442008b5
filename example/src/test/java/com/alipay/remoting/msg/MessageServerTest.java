/*
 * Tests MessageServer's lifecycle and group handling against a single client. Stopping the server
 * closes accepted connections and frees the port. A short server idle interval closes a connection
 * only once pushes stop. Accepted connections move in and out of groups. The last two tests push
 * requests from the server to groups, where the client's echo processor answers and its recorder
 * takes SILENT requests. setUp starts the server bound to loopback on a fresh port, and tearDown
 * stops both ends.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;

import example.msg.DemoRequest;
import example.msg.DemoResponse.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.alipay.remoting.msg.MsgFixture.*;
import static org.junit.Assert.*;

public class MessageServerTest {

    private int           port;
    private MessageServer server;
    private MessageClient client;
    /**
     * Kept as a field so a test can see the requests that the client's processor recorded.
     */
    private Recorder      clientRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        port = freePort();
        server = server(port, new Recorder());
        server.start("127.0.0.1");
        client = client(null, clientRecorder);
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop();
    }

    @Test
    public void stopClosesConnectionsAndListener() throws Exception {
        final Connection conn = client.createConnection("127.0.0.1:" + port, 1, 1000);
        accepted(server, conn);
        server.stop();
        // Stopping the server must turn the client's connection bad without any call from the
        // client.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !conn.isFine();
            }
        });
        // The listener is gone once a plain socket connect is refused; any other IOException
        // escapes call.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    new Socket("127.0.0.1", port).close();
                    return false;
                } catch (ConnectException stoppedListening) {
                    return true;
                }
            }
        });
        // A server started with start() and no host still accepts a connection on 127.0.0.1.
        MessageServer anyInterface = server(port, new Recorder());
        anyInterface.start();
        assertTrue(client.createConnection("127.0.0.1:" + port, 1, 1000).isFine());
        anyInterface.stop();
    }

    @Test
    public void idleConnectionClosesOnlyWhenNeitherWayCarriesData() throws Exception {
        int idlePort = freePort();
        // The idle interval is set only while this server is built.
        System.setProperty("bolt.tcp.server.idle.interval", "1");
        MessageServer idle;
        try {
            idle = server(idlePort, new Recorder());
            idle.start("127.0.0.1");
        } finally {
            System.clearProperty("bolt.tcp.server.idle.interval");
        }
        final Connection conn = client.createConnection("127.0.0.1:" + idlePort, 1, 1000);
        idle.addConnectionToGroup("pushed", accepted(idle, conn));
        // Eight pushes 250 ms apart carry traffic one way only for about two seconds, longer than
        // the one-second interval, because SILENT pushes are not answered. The connection must
        // still be fine afterwards, and it must close once the pushes stop.
        for (int i = 0; i < 8; i++) {
            idle.sendToGroup("pushed", new DemoRequest(SILENT, "push"), new Callback());
            Thread.sleep(250);
        }
        assertTrue(conn.isFine());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !conn.isFine();
            }
        });
        idle.stop();
    }

    @Test
    public void tracksAcceptedConnectionsInGroups() throws Exception {
        Connection conn = client.createConnection("127.0.0.1:" + port, 1, 1000);
        Connection accepted = accepted(server, conn);
        // A newly accepted connection starts in the default group, and adding it to g and then
        // removing it gives counts of 1 and then 0.
        assertEquals(1, server.getClientsCountByGroupId(Constants.DEFAULT_GROUP));
        server.addConnectionToGroup("g", accepted);
        assertEquals(1, server.getClientsCountByGroupId("g"));
        server.removeConnectionFromGroup("g", accepted);
        assertEquals(0, server.getClientsCountByGroupId("g"));

        server.addConnectionToGroup("g", accepted);
        // Closing from the client side must drop the server's connection from every group, the
        // default group and g alike.
        client.closeConnection("127.0.0.1:" + port);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getClientsCountByGroupId(Constants.DEFAULT_GROUP) == 0
                       && server.getClientsCountByGroupId("g") == 0;
            }
        });
    }

    @Test
    public void sendToGroupIsAnsweredByTheClientProcessor() throws Exception {
        server.addConnectionToGroup("clients",
            accepted(server, client.createConnection("127.0.0.1:" + port, 1, 1000)));
        Callback callback = new Callback();
        // The server sends to the client's connection in group clients, and the client's echo
        // processor answers under its own name.
        server.sendToGroup("clients", echo("one"), callback);
        assertEquals("SUCCESS client got: one", callback.next().toString());
        server.sendToGroup("clients", echo("two"), callback, 1, TimeUnit.SECONDS);
        assertEquals("SUCCESS client got: two", callback.next().toString());
    }

    @Test
    public void sendToGroupsAnswersEachGroupOnce() throws Exception {
        Connection accepted = accepted(server, client.createConnection("127.0.0.1:" + port, 1,
            1000));
        server.addConnectionToGroup("talking", accepted);
        // The same connection sits in two groups, and a third group has no members.
        server.addConnectionToGroup("silent", accepted);
        Map<String, RequestCommand> requests = new HashMap<String, RequestCommand>();
        requests.put("talking", echo("hi"));
        requests.put("silent", new DemoRequest(SILENT, "psst"));
        requests.put("empty", echo("nobody"));
        Callback callback = new Callback();
        // One callback gets a map with one response per group, and the silent group's entry is
        // bounded by the 300 ms timeout.
        server.sendToGroups(requests, callback, 300, TimeUnit.MILLISECONDS);
        Map<String, ResponseCommand> responses = callback.next();
        assertEquals(3, responses.size());
        assertEquals("SUCCESS client got: hi", responses.get("talking").toString());
        assertEquals(Status.TIMEOUT, status(responses.get("silent")));
        assertEquals(Status.NO_CONNECTION, status(responses.get("empty")));
        // The silent request did reach the client, whose recorder took its text.
        assertEquals("psst", clientRecorder.received.poll(5, TimeUnit.SECONDS));
    }
}
