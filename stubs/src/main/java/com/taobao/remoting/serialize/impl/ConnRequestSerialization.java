/*
 * Under a custom serialization, the app request is cleared while the frame is written, so it
 * travels only as app bytes, and is restored afterwards.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.CustomSerialization;

import java.io.IOException;

/**
 * Stand-in for the TR library's request serialization: a request as a whole TR frame (see
 * TrFrame).
 */
public class ConnRequestSerialization {

    private static final ConnRequestSerialization INSTANCE = new ConnRequestSerialization();

    public static ConnRequestSerialization getInstance() {
        return INSTANCE;
    }

    public byte[] serialize(byte protocol, ConnectionRequest request) throws IOException {
        Object app = request.getAppRequest();
        CustomSerialization<Object> custom = TrFrame.custom(app);
        if (custom == null) {
            return TrFrame.write(protocol, request.getDirection(), TrFrame.REQUEST, request, app,
                new byte[0]);
        }
        byte[] appBytes = custom.serialize(protocol, app);
        request.setAppRequest(null);
        try {
            return TrFrame.write(protocol, request.getDirection(), TrFrame.REQUEST, request, app,
                appBytes);
        } finally {
            request.setAppRequest(app);
        }
    }
}
