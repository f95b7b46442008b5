package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's async context: how an async processor answers later.
 */
public interface AsyncContext {

    void sendResponse(Object responseObject);
}
