package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's connection event types.
 */
public enum ConnectionEventType {
    CONNECT, CLOSE
}
