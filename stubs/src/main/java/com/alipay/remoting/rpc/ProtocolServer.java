/*
 * Binds a Netty server with a one-thread boss group and a worker group of Netty's default size.
 * Each accepted channel gets its own decoder and encoder, but all channels share one handler over
 * the interest-keyed processor map, where registering an interest again replaces the earlier
 * processor.
 */
package com.alipay.remoting.rpc;

import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.RemotingServer;
import com.alipay.remoting.rpc.protocol.UserProcessor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's server: speaks every registered protocol, picked by each frame's first
 * byte, and serves requests with the user processors registered by interest.
 */
public class ProtocolServer extends RemotingServer {

    private final ConcurrentHashMap<String, UserProcessor<?>> userProcessors = new ConcurrentHashMap<String, UserProcessor<?>>();
    private final EventLoopGroup                              bossGroup      = new NioEventLoopGroup(
                                                                                 1,
                                                                                 new NamedThreadFactory(
                                                                                     "protocol-server-boss"));
    private final EventLoopGroup                              workerGroup    = new NioEventLoopGroup(
                                                                                 0,
                                                                                 new NamedThreadFactory(
                                                                                     "protocol-server-worker"));
    private ServerBootstrap                                   bootstrap;

    public ProtocolServer(int port) {
        super(port);
    }

    @Override
    public void registerUserProcessor(UserProcessor<?> processor) {
        userProcessors.put(processor.interest(), processor);
    }

    @Override
    protected void doInit() {
        final ProtocolHandler handler = new ProtocolHandler(userProcessors);
        bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel channel) {
                    channel.pipeline().addLast(new ProtocolDecoder(), new ProtocolEncoder(), handler);
                }
            });
    }

    @Override
    protected boolean doStart() throws InterruptedException {
        return bootstrap.bind(port).sync().isSuccess();
    }

    @Override
    protected boolean doStart(String ip) throws InterruptedException {
        return bootstrap.bind(ip, port).sync().isSuccess();
    }

    @Override
    protected void doStop() {
        bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
