/*
 * Reads TR frames into commands and consumes nothing until a whole frame is buffered, so a later
 * call starts again from the same header. Requests keep their connection bytes raw, while
 * responses carry the deserialized ConnectionResponse and take its request id as their own. Both
 * record the frame's total length.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandDecoder;
import com.alipay.remoting.rpc.tr.protocol.TrCommand;
import com.alipay.remoting.rpc.tr.protocol.TrCommandCode;
import com.alipay.remoting.rpc.tr.protocol.TrRequestCommand;
import com.alipay.remoting.rpc.tr.protocol.TrResponseCommand;
import com.taobao.remoting.impl.ConnectionResponse;
import com.taobao.remoting.serialize.SerializationUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Decoder of TR frames (code, serialize protocol, direction, command code, the three lengths, then
 * connection bytes, app class name and app bytes). It waits for a whole frame. A response's
 * connection bytes are deserialized here, so that its id is known before it is processed.
 */
public class TrCommandDecoder implements CommandDecoder {

    /**
     * One byte each for code, serialize protocol and direction, two for the command code, and four
     * for each of the three lengths: 3 + 2 + 12 = 17.
     */
    private static final int HEADER_LENGTH = 17;

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < HEADER_LENGTH) {
            return;
        }
        int start = in.readerIndex();
        // Absolute gets at offsets 5, 9 and 13 peek at the lengths without moving the reader
        // index, so returning early leaves the buffer as it was.
        int conLength = in.getInt(start + 5);
        int clazzLength = in.getInt(start + 9);
        int appLength = in.getInt(start + 13);
        // A class-name length of -1 means no app object and adds nothing: lengths 200, -1 and 0
        // give 17 + 200 = 217 bytes.
        int totalLength = HEADER_LENGTH + conLength + Math.max(clazzLength, 0) + appLength;
        if (in.readableBytes() < totalLength) {
            return;
        }
        in.skipBytes(1);
        byte protocol = in.readByte();
        byte direction = in.readByte();
        TrCommandCode cmdCode = TrCommandCode.valueOf(in.readShort());
        // Skips the three lengths already peeked above.
        in.skipBytes(12);
        byte[] conBytes = new byte[conLength];
        in.readBytes(conBytes);
        String appClazzName = clazzLength < 0 ? null : in.readCharSequence(clazzLength,
            StandardCharsets.UTF_8).toString();
        byte[] packet = new byte[appLength];
        in.readBytes(packet);

        TrCommand command;
        // Any command code other than a request is decoded as a response.
        if (cmdCode == TrCommandCode.TR_REQUEST) {
            command = new TrRequestCommand(protocol, direction, cmdCode, conBytes, appClazzName,
                packet);
        } else {
            TrResponseCommand response = new TrResponseCommand(protocol, direction, cmdCode,
                conBytes, appClazzName, packet);
            response.setResponse((ConnectionResponse) SerializationUtil.getDefaultSerialization()
                .deserialize(protocol, conBytes, 0));
            // The long request id is narrowed to the command's int id, keeping its low 32 bits.
            response.setId((int) response.getResponse().getRequestId());
            command = response;
        }
        command.setTotalLength(totalLength);
        out.add(command);
    }
}
