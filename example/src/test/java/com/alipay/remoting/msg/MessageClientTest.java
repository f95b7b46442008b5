/*
 * Checks MessageClient's connection handling against one local server, restarted when needed on
 * the same free port. It covers reconnect tasks, explicit creation and closing, reconnecting once
 * the server is back, connect events, and heartbeat triggering when a connection idles. Each test
 * starts with a fresh server and client from the fixture, and tearDown stops whatever the fields
 * hold, so a test that replaces either one must leave the replacement in its field.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.HeartbeatTrigger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.alipay.remoting.msg.MsgFixture.*;
import static org.junit.Assert.*;

public class MessageClientTest {

    private int           port;
    private String        address;
    private MessageServer server;
    private MessageClient client;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        address = "127.0.0.1:" + port;
        server = server(port, new Recorder());
        server.start("127.0.0.1");
        client = client(null, new Recorder());
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop();
    }

    /**
     * Builds a condition for waitFor that holds once the client's connected state for the address
     * equals expected.
     */
    private Callable<Boolean> connected(final boolean expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return client.isConnected(address) == expected;
            }
        };
    }

    @Test
    public void createsChecksAndClosesConnections() throws Exception {
        assertFalse(client.isConnected(address));
        // A reconnect task alone brings up a connection, without createConnection.
        client.addReconnectTask(address);
        waitFor(connected(true));
        // Stopping the client drops its connections, and a new client is put into the field below,
        // both for the rest of the test and for tearDown.
        client.stop();
        waitFor(connected(false));

        client = client(null, new Recorder());
        Connection conn = client.createConnection(address, 2, 1000);
        assertTrue(conn.isFine());
        assertTrue(client.isConnected(address));
        // Asking for 2 connections gives two to the same address, and the connection returned is
        // also in the default group.
        assertEquals(2, client.getConnectionManager().count(address));
        assertTrue(client.getConnectionManager().getAll(Constants.DEFAULT_GROUP).contains(conn));

        client.closeConnection(address);
        waitFor(connected(false));
        // After closeConnection, waiting 1.5 s checks that nothing reconnects the address.
        Thread.sleep(1500);
        assertFalse("reconnected after closeConnection", client.isConnected(address));
    }

    @Test
    public void failedConnectReconnectsOnceTheServerIsUp() throws Exception {
        server.stop();
        // With the server down, createConnection gives null, and a server restarted on the same
        // port is later connected to without another createConnection.
        assertNull(client.createConnection(address, 1, 500));
        server = server(port, new Recorder());
        server.start("127.0.0.1");
        waitFor(connected(true));
    }

    @Test
    public void connectionEventsAndReconnectAfterServerLoss() throws Exception {
        final BlockingQueue<Connection> connected = new LinkedBlockingQueue<Connection>();
        // The processor checks the address reported with each CONNECT event and queues the
        // connection.
        client.addConnectionEventProcessor(ConnectionEventType.CONNECT,
            new ConnectionEventProcessor() {
                public void onEvent(String remoteAddress, Connection conn) {
                    assertEquals(address, remoteAddress);
                    connected.add(conn);
                }
            });
        final Connection conn = client.createConnection(address, 1, 1000);
        // The first CONNECT event carries the very connection that createConnection returned.
        assertSame(conn, connected.poll(1, TimeUnit.SECONDS));

        accepted(server, conn);
        server.stop();
        // The client must drop the dead connection before the server comes back.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !client.getConnectionManager().getAll(address).contains(conn);
            }
        });
        server = server(port, new Recorder());
        server.start("127.0.0.1");
        waitFor(connected(true));
        // Reconnecting raises a second CONNECT event.
        assertNotNull(connected.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void heartbeatHandlerCallsTriggerOnIdleOnly() throws Exception {
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        // An embedded channel runs the heartbeat handler in front of a recording handler, with no
        // network involved.
        EmbeddedChannel channel = new EmbeddedChannel(new HeartbeatHandler(new HeartbeatTrigger() {
            public void heartbeatTriggered(ChannelHandlerContext ctx) {
                seen.add("heartbeat");
            }
        }), new ChannelInboundHandlerAdapter() {
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                seen.add(evt);
            }
        });
        // The idle event calls the trigger and is not passed on, while the other event passes
        // through; the final null shows that nothing else reached the recorder.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
        channel.pipeline().fireUserEventTriggered(ConnectionEventType.CONNECT);
        assertEquals("heartbeat", seen.poll());
        assertEquals(ConnectionEventType.CONNECT, seen.poll());
        assertNull(seen.poll());
    }

    @Test
    public void idleClientCallsItsTrigger() throws Exception {
        final BlockingQueue<Connection> beats = new LinkedBlockingQueue<Connection>();
        // The interval property is set only while the client is built and is cleared in finally,
        // so other tests keep the default.
        System.setProperty("bolt.tcp.heartbeat.interval", "1");
        MessageClient idle;
        try {
            idle = client(new HeartbeatTrigger() {
                public void heartbeatTriggered(ChannelHandlerContext ctx) {
                    // The trigger records the connection attached to the channel, so the test can
                    // check that it is the one just created.
                    beats.add(ctx.channel().attr(Connection.CONNECTION).get());
                }
            }, new Recorder());
        } finally {
            System.clearProperty("bolt.tcp.heartbeat.interval");
        }
        Connection conn = idle.createConnection(address, 1, 1000);
        // With an interval of 1, a trigger on the new connection is expected within 3 seconds.
        assertSame(conn, beats.poll(3, TimeUnit.SECONDS));
        idle.stop();
    }
}
