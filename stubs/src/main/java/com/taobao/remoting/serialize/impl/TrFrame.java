package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the TR library's frame, the one place its layout is written:
 *
 * <pre>
 * byte   0x0D                     TR protocol code
 * byte   serialize protocol
 * byte   direction                0 two-way, 1 one-way; 0 for a response
 * short  command code             13 request, 14 response
 * int    connection length        the ConnectionRequest / ConnectionResponse, Java-serialized
 * int    app class name length    -1 when there is no application object
 * int    app length               0 unless a custom serialization wrote the application object
 * bytes  connection, app class name (UTF-8), app
 * </pre>
 *
 * With a custom serialization registered for the application object's class, the object goes into
 * the app bytes; otherwise it travels inside the connection bytes.
 */
final class TrFrame {

    static final byte  PROTOCOL_CODE = 0x0D;
    static final short REQUEST       = 13;
    static final short RESPONSE      = 14;

    /** The custom serialization of the application object, or null. */
    static CustomSerialization<Object> custom(Object app) {
        return app == null ? null : SerializationUtil.getCustom(app.getClass().getName());
    }

    static byte[] write(byte protocol, byte direction, short commandCode,
                        Serializable connection, Object app, byte[] appBytes) throws IOException {
        byte[] conBytes = SerializationUtil.getDefaultSerialization().serialize(protocol,
            connection);
        byte[] clazz = app == null ? null : app.getClass().getName()
            .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(PROTOCOL_CODE);
        out.writeByte(protocol);
        out.writeByte(direction);
        out.writeShort(commandCode);
        out.writeInt(conBytes.length);
        out.writeInt(clazz == null ? -1 : clazz.length);
        out.writeInt(appBytes.length);
        out.write(conBytes);
        if (clazz != null) {
            out.write(clazz);
        }
        out.write(appBytes);
        return bytes.toByteArray();
    }
}
