package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's command code: the short value that picks a processor.
 */
public interface CommandCode {

    short value();
}
