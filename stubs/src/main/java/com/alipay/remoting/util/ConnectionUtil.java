package com.alipay.remoting.util;

import com.alipay.remoting.Connection;

import io.netty.channel.Channel;

/**
 * Stand-in for the remoting framework's connection helper.
 */
public class ConnectionUtil {

    public static Connection getConnectionFromChannel(Channel channel) {
        return channel == null ? null : channel.attr(Connection.CONNECTION).get();
    }
}
