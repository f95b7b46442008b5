package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.codec.AbstractBatchDecoder;
import com.alipay.remoting.exception.CodecException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * Stand-in for the host's decoder: the first byte of each frame names its protocol, which is kept
 * on the channel and decodes the frame.
 */
public class ProtocolDecoder extends AbstractBatchDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        byte code = in.getByte(in.readerIndex());
        Protocol protocol = ProtocolManager.getProtocol(ProtocolCode.fromBytes(code));
        if (protocol == null) {
            throw new CodecException("Unknown protocol code " + code);
        }
        ctx.channel().attr(Connection.PROTOCOL).set(code);
        protocol.getDecoder().decode(ctx, in, out);
    }
}
