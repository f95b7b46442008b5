package com.alipay.remoting;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * Stand-in for the remoting framework's command decoder of a protocol: adds each whole command it
 * finds to out and leaves a partial one in the buffer.
 */
public interface CommandDecoder {

    void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception;
}
