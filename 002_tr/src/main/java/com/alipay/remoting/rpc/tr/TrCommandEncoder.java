package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandEncoder;
import com.alipay.remoting.rpc.tr.protocol.TrCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

/**
 * Encoder of TR commands: serialize has already put the whole TR frame in the packet.
 */
public class TrCommandEncoder implements CommandEncoder {

    @Override
    public void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
        out.writeBytes(((TrCommand) msg).getPacket());
    }
}
