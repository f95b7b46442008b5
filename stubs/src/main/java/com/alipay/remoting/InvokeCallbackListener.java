package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's listener that an invoke future calls once it is done.
 */
public interface InvokeCallbackListener {

    void onResponse(InvokeFuture future);

    String getRemoteAddress();
}
