package com.alipay.remoting.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the remoting framework's batch decoder: gathers the bytes read and decodes as many
 * commands as they hold; one command is handed on alone, several as one List.
 */
public abstract class AbstractBatchDecoder extends ChannelInboundHandlerAdapter {

    private ByteBuf cumulation;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
            return;
        }
        cumulation = cumulation == null ? (ByteBuf) msg : ByteToMessageDecoder.MERGE_CUMULATOR
            .cumulate(ctx.alloc(), cumulation, (ByteBuf) msg);
        List<Object> out = new ArrayList<Object>();
        try {
            while (cumulation.isReadable()) {
                int readable = cumulation.readableBytes();
                decode(ctx, cumulation, out);
                // A decode that adds output without reading a byte just ends the loop here, while
                // the framework throws DecoderException.
                if (readable == cumulation.readableBytes()) {
                    break;
                }
            }
        } catch (Exception e) {
            throw e instanceof DecoderException ? (DecoderException) e : new DecoderException(e);
        } finally {
            if (!cumulation.isReadable()) {
                cumulation.release();
                cumulation = null;
            }
            if (out.size() == 1) {
                ctx.fireChannelRead(out.get(0));
            } else if (out.size() > 1) {
                ctx.fireChannelRead(out);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Leftover bytes are released without a last decode, while the framework, like Netty's
        // ByteToMessageDecoder, first decodes what remains.
        if (cumulation != null) {
            cumulation.release();
            cumulation = null;
        }
        super.channelInactive(ctx);
    }

    protected abstract void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
                                                                                            throws Exception;
}
