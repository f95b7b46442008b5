package com.alipay.remoting;

import com.alipay.remoting.rpc.protocol.UserProcessor;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the remoting framework's remoting context: the channel a command came in on, and
 * the server's user processors by the class name of the requests they take.
 */
public class RemotingContext {

    private final ChannelHandlerContext            channelContext;
    private final Map<String, UserProcessor<?>> userProcessors;

    public RemotingContext(ChannelHandlerContext channelContext) {
        this(channelContext, Collections.<String, UserProcessor<?>> emptyMap());
    }

    public RemotingContext(ChannelHandlerContext channelContext,
                           Map<String, UserProcessor<?>> userProcessors) {
        this.channelContext = channelContext;
        this.userProcessors = userProcessors;
    }

    public ChannelFuture writeAndFlush(RemotingCommand msg) {
        return channelContext.writeAndFlush(msg);
    }

    public ChannelHandlerContext getChannelContext() {
        return channelContext;
    }

    public UserProcessor<?> getUserProcessor(String className) {
        return className == null ? null : userProcessors.get(className);
    }
}
