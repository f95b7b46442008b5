/*
 * Customs live in one static map keyed by class name, and registering a name again replaces its
 * entry. The default Java-serializes one object and reads one back from the offset to the array's
 * end.
 */
package com.taobao.remoting.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TR library's serialization registry: Java object serialization by default, and
 * custom serializations registered by class name.
 */
public class SerializationUtil {

    private static final ConcurrentHashMap<String, CustomSerialization<Object>> customs = new ConcurrentHashMap<String, CustomSerialization<Object>>();

    private static final CustomSerialization<Object> DEFAULT = new CustomSerialization<Object>() {
        @Override
        public byte[] serialize(byte protocol, Object object) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        }

        @Override
        public Object deserialize(byte protocol, byte[] bytes, int offset) throws IOException {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset,
                bytes.length - offset));
            try {
                return in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    };

    public static CustomSerialization<Object> getDefaultSerialization() {
        return DEFAULT;
    }

    public static CustomSerialization<Object> getCustom(String className) {
        return customs.get(className);
    }

    @SuppressWarnings("unchecked")
    public static void registerCustom(String className, CustomSerialization<?> serialization) {
        customs.put(className, (CustomSerialization<Object>) serialization);
    }
}
