/*
 * Writes each outgoing command as a fixed 13-byte header followed by its content, calling
 * encodeContent first so the text becomes bytes.
 */
package example.msg;

import com.alipay.remoting.RemotingCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a command as: magic byte, kind (0 request, 1 response), command code (short), id (int),
 * status (byte), content length (int), content.
 */
public class DemoEncoder extends MessageToByteEncoder<RemotingCommand> {

    public static final byte MAGIC         = (byte) 0x4D;
    /**
     * The header is 1 + 1 + 2 + 4 + 1 + 4 = 13 bytes.
     */
    public static final int  HEADER_LENGTH = 13;

    @Override
    protected void encode(ChannelHandlerContext ctx, RemotingCommand msg, ByteBuf out) {
        // Any command that is not a DemoCommand fails this cast.
        DemoCommand cmd = (DemoCommand) msg;
        cmd.encodeContent();
        // Null content is written as length 0.
        byte[] content = cmd.getContent() == null ? new byte[0] : cmd.getContent();
        boolean response = cmd instanceof DemoResponse;
        out.writeByte(MAGIC);
        out.writeByte(response ? 1 : 0);
        out.writeShort(cmd.getCmdCode().value());
        out.writeInt(cmd.getId());
        // Requests carry status 0, and responses carry their status's ordinal, which the decoder
        // maps back by index.
        out.writeByte(response ? ((DemoResponse) cmd).getStatus().ordinal() : 0);
        out.writeInt(content.length);
        out.writeBytes(content);
    }
}
