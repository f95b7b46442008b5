package com.alipay.remoting;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remoting framework's protocol registry.
 */
public class ProtocolManager {

    private static final ConcurrentHashMap<ProtocolCode, Protocol> protocols = new ConcurrentHashMap<ProtocolCode, Protocol>();

    public static void registerProtocol(Protocol protocol, ProtocolCode protocolCode) {
        // A second protocol for the same code silently replaces the first here, while the
        // framework throws a RuntimeException.
        protocols.put(protocolCode, protocol);
    }

    public static Protocol getProtocol(ProtocolCode protocolCode) {
        return protocols.get(protocolCode);
    }
}
