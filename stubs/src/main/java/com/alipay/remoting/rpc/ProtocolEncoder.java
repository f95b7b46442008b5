package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.exception.CodecException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.Serializable;

/**
 * Stand-in for the host's encoder: encodes through the protocol kept on the channel.
 */
public class ProtocolEncoder extends MessageToByteEncoder<Serializable> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
        Byte code = ctx.channel().attr(Connection.PROTOCOL).get();
        Protocol protocol = code == null ? null : ProtocolManager.getProtocol(ProtocolCode
            .fromBytes(code));
        if (protocol == null) {
            throw new CodecException("Unknown protocol code " + code);
        }
        protocol.getEncoder().encode(ctx, msg, out);
    }
}
