package com.alipay.remoting;

import java.util.concurrent.Executor;

/**
 * Stand-in for the remoting framework's invoke callback. A null executor lets the future choose.
 */
public interface InvokeCallback {

    void onResponse(Object result);

    void onException(Throwable e);

    Executor getExecutor();
}
