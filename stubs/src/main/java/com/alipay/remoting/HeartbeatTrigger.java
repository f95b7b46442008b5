package com.alipay.remoting;

import io.netty.channel.ChannelHandlerContext;

/**
 * Stand-in for the remoting framework's heartbeat trigger, called when a client channel is idle.
 */
public interface HeartbeatTrigger {

    void heartbeatTriggered(ChannelHandlerContext ctx) throws Exception;
}
