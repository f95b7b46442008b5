package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's connection event processor.
 */
public interface ConnectionEventProcessor {

    void onEvent(String remoteAddress, Connection conn);
}
