package com.alipay.remoting;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

/**
 * Stand-in for the remoting framework's remoting context: the channel a command came in on.
 */
public class RemotingContext {

    private final ChannelHandlerContext channelContext;

    public RemotingContext(ChannelHandlerContext channelContext) {
        this.channelContext = channelContext;
    }

    public ChannelFuture writeAndFlush(RemotingCommand msg) {
        return channelContext.writeAndFlush(msg);
    }

    public ChannelHandlerContext getChannelContext() {
        return channelContext;
    }
}
