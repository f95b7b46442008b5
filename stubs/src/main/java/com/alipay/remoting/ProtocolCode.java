package com.alipay.remoting;

import java.util.Arrays;

/**
 * Stand-in for the remoting framework's protocol code: the leading bytes of a frame, equal by
 * value.
 */
public class ProtocolCode {

    private final byte[] version;

    private ProtocolCode(byte[] version) {
        this.version = version;
    }

    public static ProtocolCode fromBytes(byte... version) {
        return new ProtocolCode(version.clone());
    }

    public byte getFirstByte() {
        return version[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolCode && Arrays.equals(version, ((ProtocolCode) o).version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(version);
    }
}
