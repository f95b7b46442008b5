package com.alipay.remoting;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

/**
 * Stand-in for the remoting framework's command encoder of a protocol.
 */
public interface CommandEncoder {

    void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception;
}
