/*
 * Turns one frame into a DemoRequest or a DemoResponse. The buffer is left untouched until the
 * full header and content are readable, so the base decoder can call again once more bytes arrive.
 */
package example.msg;

import com.alipay.remoting.codec.AbstractBatchDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * Reads what DemoEncoder writes, once a whole frame is there. The content stays bytes until
 * decodeContent.
 */
public class DemoDecoder extends AbstractBatchDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() < DemoEncoder.HEADER_LENGTH) {
            return;
        }
        int start = in.readerIndex();
        if (in.getByte(start) != DemoEncoder.MAGIC) {
            throw new CorruptedFrameException("Unknown magic " + in.getByte(start));
        }
        // Offset 9 is the content length field (magic 1 + kind 1 + code 2 + id 4 + status 1). It
        // is read with getInt, so a frame that is still short consumes nothing.
        int length = in.getInt(start + 9);
        if (in.readableBytes() < DemoEncoder.HEADER_LENGTH + length) {
            return;
        }
        in.skipBytes(1);
        boolean response = in.readByte() == 1;
        short cmdCode = in.readShort();
        int id = in.readInt();
        byte status = in.readByte();
        byte[] content = new byte[in.readInt()];
        in.readBytes(content);
        // The status byte is the ordinal the encoder wrote. For a response the code read above is
        // not used, because DemoResponse always takes the RESPONSE code.
        DemoCommand cmd = response ? new DemoResponse(id, DemoResponse.Status.values()[status],
            null) : new DemoRequest(id, new DemoCommandCode(cmdCode), null);
        cmd.setContent(content);
        out.add(cmd);
    }
}
