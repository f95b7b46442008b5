package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventHandler;
import com.alipay.remoting.ConnectionFactory;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.protocol.UserProcessor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's client connection factory: connections that speak their url's protocol
 * and hand idle time (bolt.tcp.heartbeat.interval seconds) to its heartbeat trigger.
 */
public class ProtocolConnectionFactory implements ConnectionFactory {

    private static final EventLoopGroup workerGroup = new NioEventLoopGroup(0,
                                                        new NamedThreadFactory(
                                                            "protocol-client-worker"));
    private Bootstrap                   bootstrap;

    @Override
    public void init(final ConnectionEventHandler connectionEventHandler) {
        final int idleTime = Integer.parseInt(System.getProperty("bolt.tcp.heartbeat.interval",
            "30"));
        final ProtocolHandler handler = new ProtocolHandler(
            Collections.<String, UserProcessor<?>> emptyMap());
        bootstrap = new Bootstrap().group(workerGroup).channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel channel) {
                    channel.pipeline().addLast(new ProtocolDecoder(), new ProtocolEncoder(),
                        new IdleStateHandler(idleTime, idleTime, 0, TimeUnit.SECONDS));
                    if (connectionEventHandler != null) {
                        channel.pipeline().addLast(connectionEventHandler);
                    }
                    channel.pipeline().addLast(handler);
                }
            });
    }

    @Override
    public Connection createConnection(Url url) throws Exception {
        ChannelFuture future = bootstrap.clone()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, url.getConnectTimeout())
            .connect(url.getIp(), url.getPort()).awaitUninterruptibly();
        if (!future.isSuccess()) {
            throw new Exception("Create connection to " + url.getUniqueKey() + " failed",
                future.cause());
        }
        return new Connection(future.channel(), url);
    }

    @Override
    public Connection createConnection(String targetIP, int targetPort, byte version,
                                       int connectTimeout) throws Exception {
        Url url = new Url(targetIP, targetPort);
        url.setProtocol(version);
        url.setConnectTimeout(connectTimeout);
        return createConnection(url);
    }
}
