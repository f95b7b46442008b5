/*
 * Keeps a connection manager in step with the lifecycle of server-side Netty channels. When a
 * channel is registered or becomes active, the Connection attached to the channel, or a new one
 * wrapping it, gets the default group key and is added to the manager under that group. On
 * unregister, inactive or exception it is removed from the manager without being closed, while an
 * all-idle event removes it and closes it if it still reports fine. Each handler method passes the
 * event on to the superclass or the next handler after its own work. The class is Sharable and
 * holds no per-channel fields, so the injected manager is the only state its channels share.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventHandler;
import com.alipay.remoting.ConnectionManager;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.util.ConnectionUtil;
import com.alipay.remoting.util.GlobalSwitch;
import com.alipay.remoting.util.RemotingUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;

@ChannelHandler.Sharable
public class ServerConnectEventHandler extends ConnectionEventHandler {

    private static final Logger logger = BoltLoggerFactory
            .getLogger(ServerConnectEventHandler.class);

    private ConnectionManager connectionManager;

    /**
     * One manager receives the add and remove calls from every channel this shared handler is
     * installed on.
     */
    public ServerConnectEventHandler(ConnectionManager connectionManager, GlobalSwitch globalSwitch) {
        super(globalSwitch);
        this.connectionManager = connectionManager;
    }

    /**
     * 这个方法在channel注册了一个线程的时候触发
     *
     * 在这里，生成了channel对应的connection，完成了2件事情
     * 1. 生成connection对象（如果channel上还没有）
     * 2. connection 添加到默认分组的 ConnectionPool，表示上游的client链接到当前服务端
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        // Attaching before calling super puts the connection in the manager before the
        // registration event travels further down the pipeline.
        this.attachConnection(ctx);
        super.channelRegistered(ctx);
    }

    /**
     * channel 取消注册
     *
     * 1. 对应的connection从connectionManager中移除
     * 2. 不关闭对应的connection对象
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        this.removeConnectionFromGroup(ctx);
        super.channelUnregistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Runs attachConnection a second time for the same channel; a new Connection is built only
        // when getConnectionFromChannel finds none, otherwise the one found is reused.
        this.attachConnection(ctx);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Both inactive and unregistered remove the connection, so it leaves the manager at
        // whichever event comes first.
        this.removeConnectionFromGroup(ctx);
        super.channelInactive(ctx);
    }

    /**
     * IdleState.ALL_IDLE 时，服务端直接移除connection对象，然后关闭链接
     *
     * @param ctx context
     * @param evt user event
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Only ALL_IDLE leads to removal; READER_IDLE and WRITER_IDLE events fall through and
            // are just forwarded.
            if (event.state().equals(IdleState.ALL_IDLE)) {
                final Channel channel = ctx.channel();
                logger.warn("netty IDLE exception " + RemotingUtil.parseSocketAddressToString(channel.remoteAddress()) + " event:" + event);
                Connection conn = ConnectionUtil.getConnectionFromChannel(ctx.channel());
                // Removal happens before close, so the connection is already out of the manager
                // when close is attempted.
                this.connectionManager.remove(conn);
                // When isFine reports false, close is skipped and the connection is only removed.
                if (conn.isFine()) {
                    conn.close();
                }
            }
        }
        // Forwarded for every event type, including an idle event just handled here, so later
        // handlers still receive it.
        ctx.fireUserEventTriggered(evt); // fire to next
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The connection is dropped from the manager before the base class handles the exception.
        this.removeConnectionFromGroup(ctx);
        super.exceptionCaught(ctx, cause);
    }

    /**
     * 从connectionManager中移除链接
     * @param ctx context
     */
    private void removeConnectionFromGroup(ChannelHandlerContext ctx) {
        Connection conn = ConnectionUtil.getConnectionFromChannel(ctx.channel());
        if (null != conn) {// the channel may carry no connection
            this.connectionManager.remove(conn);
        }
    }

    /**
     * 生成 connection，并且把connection 加入到 connectionPool 和 connectionGroup中
     * @param ctx context
     */
    private void attachConnection(ChannelHandlerContext ctx) {
        Connection conn = ConnectionUtil.getConnectionFromChannel(ctx.channel());
        if (null == conn) {
            // A channel with no attached connection gets a new Connection wrapping it.
            conn = new Connection(ctx.channel());
        }
        // register the connection under the default group
        conn.addPoolKey(Constants.DEFAULT_GROUP);
        this.connectionManager.add(conn, Constants.DEFAULT_GROUP);
    }

}
