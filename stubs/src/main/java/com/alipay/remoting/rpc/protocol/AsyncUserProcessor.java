package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.RemotingContext;

/**
 * Stand-in for the remoting framework's async user processor: it answers through the AsyncContext,
 * possibly later and from another thread.
 */
public abstract class AsyncUserProcessor<T> implements UserProcessor<T> {

    @Override
    public Object handleRequest(RemotingContext ctx, T request) {
        throw new UnsupportedOperationException("An async processor answers through AsyncContext");
    }

    @Override
    public abstract void handleRequest(RemotingContext ctx, AsyncContext asyncCtx, T request);
}
