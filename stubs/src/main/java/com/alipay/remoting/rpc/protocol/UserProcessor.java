package com.alipay.remoting.rpc.protocol;

/**
 * Stand-in for the remoting framework's user processor.
 */
public interface UserProcessor<T> {
}
