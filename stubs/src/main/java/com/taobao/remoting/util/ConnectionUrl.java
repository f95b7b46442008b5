package com.taobao.remoting.util;

/**
 * Stand-in for the TR library's url helper: the serialize protocol named by a url's
 * serializeProtocol property; 4, the one the TR client sends requests with, when it has none.
 */
public class ConnectionUrl {

    private static final String KEY = "serializeProtocol=";

    public static byte getSerializeProtocol(String url) {
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String property : url.substring(query + 1).split("&")) {
                if (property.startsWith(KEY)) {
                    return Byte.parseByte(property.substring(KEY.length()));
                }
            }
        }
        return 4;
    }
}
