package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandEncoder;
import com.alipay.remoting.rpc.tr.protocol.TrCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

/**
 * Encoder of TR commands: serialize puts the whole TR frame in the packet; a command whose packet
 * is not built yet is serialized here.
 */
public class TrCommandEncoder implements CommandEncoder {

    @Override
    public void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
        TrCommand command = (TrCommand) msg;
        if (command.getPacket() == null) {
            command.serialize();
        }
        out.writeBytes(command.getPacket());
    }
}
