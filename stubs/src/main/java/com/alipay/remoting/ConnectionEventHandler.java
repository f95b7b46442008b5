package com.alipay.remoting;

import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.util.ConnectionUtil;
import com.alipay.remoting.util.GlobalSwitch;
import com.alipay.remoting.util.RemotingUtil;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;

/**
 * Stand-in for the remoting framework's connection event handler: tells the listener of CONNECT
 * and CLOSE, queues a lost connection's url for reconnection when switch 0 is on, and closes a
 * channel that raised an exception.
 */
@ChannelHandler.Sharable
public class ConnectionEventHandler extends ChannelDuplexHandler {

    private static final Logger     logger = BoltLoggerFactory.getLogger("CommonDefault");

    private final GlobalSwitch      globalSwitch;
    private ConnectionManager       connectionManager;
    private ConnectionEventListener eventListener;
    private ReconnectManager        reconnectManager;

    public ConnectionEventHandler(GlobalSwitch globalSwitch) {
        this.globalSwitch = globalSwitch;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Connection conn = ConnectionUtil.getConnectionFromChannel(ctx.channel());
        if (conn != null) {
            onEvent(ConnectionEventType.CLOSE, ctx, conn);
            if (globalSwitch.isOn(0) && reconnectManager != null && conn.getUrl() != null) {
                reconnectManager.addReconnectTask(conn.getUrl());
            }
        }
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ConnectionEventType) {
            onEvent((ConnectionEventType) evt, ctx,
                ConnectionUtil.getConnectionFromChannel(ctx.channel()));
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn("Exception caught on channel " + RemotingUtil.parseRemoteAddress(ctx.channel())
                    + ", close it.", cause);
        ctx.channel().close();
    }

    /**
     * In this stub the listener runs right away on the channel's event-loop thread. Bolt's handler
     * instead passes each event to a separate event executor. Here, a slow processor holds up the
     * channel.
     */
    private void onEvent(ConnectionEventType type, ChannelHandlerContext ctx, Connection conn) {
        if (eventListener != null) {
            eventListener.onEvent(type, RemotingUtil.parseRemoteAddress(ctx.channel()), conn);
        }
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setConnectionEventListener(ConnectionEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setReconnectManager(ReconnectManager reconnectManager) {
        this.reconnectManager = reconnectManager;
    }
}
