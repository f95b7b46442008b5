package com.alipay.remoting;

import io.netty.util.Timeout;

import java.net.InetSocketAddress;

/**
 * Stand-in for the remoting framework's invoke future: a pending call, kept on its connection by
 * id until a response, a timeout or the connection's close completes it.
 */
public interface InvokeFuture {

    RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException;

    RemotingCommand waitResponse() throws InterruptedException;

    RemotingCommand createConnectionClosedResponse(InetSocketAddress responseHost);

    void putResponse(RemotingCommand response);

    int invokeId();

    void executeInvokeCallback();

    void tryAsyncExecuteInvokeCallbackAbnormally();

    Throwable getCause();

    InvokeCallback getInvokeCallback();

    void addTimeout(Timeout timeout);

    void cancelTimeout();

    boolean isDone();

    ClassLoader getAppClassLoader();

    byte getProtocolCode();

    InvokeContext getInvokeContext();
}
