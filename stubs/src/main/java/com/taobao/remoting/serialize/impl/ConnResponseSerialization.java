/*
 * Direction is always 0. As for requests, a custom-serialized app response is cleared while
 * writing and restored after.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.impl.ConnectionResponse;
import com.taobao.remoting.serialize.CustomSerialization;

import java.io.IOException;

/**
 * Stand-in for the TR library's response serialization: a response as a whole TR frame (see
 * TrFrame).
 */
public class ConnResponseSerialization {

    private static final ConnResponseSerialization INSTANCE = new ConnResponseSerialization();

    public static ConnResponseSerialization getInstance() {
        return INSTANCE;
    }

    public byte[] serialize(byte protocol, ConnectionResponse response) throws IOException {
        Object app = response.getAppResponse();
        CustomSerialization<Object> custom = TrFrame.custom(app);
        if (custom == null) {
            return TrFrame.write(protocol, (byte) 0, TrFrame.RESPONSE, response, app, new byte[0]);
        }
        byte[] appBytes = custom.serialize(protocol, app);
        response.setAppResponse(null);
        try {
            return TrFrame.write(protocol, (byte) 0, TrFrame.RESPONSE, response, app, appBytes);
        } finally {
            response.setAppResponse(app);
        }
    }
}
