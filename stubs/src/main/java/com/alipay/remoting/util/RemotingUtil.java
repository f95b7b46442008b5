/*
 * A null channel or an address that is not an InetSocketAddress gives an empty string, not an
 * error.
 */
package com.alipay.remoting.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Stand-in for the remoting framework's address helpers: addresses as ip:port.
 */
public class RemotingUtil {

    public static String parseRemoteAddress(Channel channel) {
        return channel == null ? "" : parseSocketAddressToString(channel.remoteAddress());
    }

    public static String parseLocalAddress(Channel channel) {
        return channel == null ? "" : parseSocketAddressToString(channel.localAddress());
    }

    public static String parseSocketAddressToString(SocketAddress socketAddress) {
        if (!(socketAddress instanceof InetSocketAddress)) {
            return "";
        }
        InetSocketAddress address = (InetSocketAddress) socketAddress;
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }
}
