package com.taobao.remoting.serialize;

import java.io.IOException;

/**
 * Stand-in for the TR library's serialization of one kind of object, given the serialize protocol
 * of the frame; deserialize reads from the offset on.
 */
public interface CustomSerialization<T> {

    byte[] serialize(byte protocol, T object) throws IOException;

    T deserialize(byte protocol, byte[] bytes, int offset) throws IOException;
}
