package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.RemotingContext;

import java.util.concurrent.Executor;

/**
 * Stand-in for the remoting framework's user processor: the server's handler for requests of the
 * class it is interested in. By default it runs on the framework's executors.
 */
public interface UserProcessor<T> {

    /** The class name of the requests it takes. */
    String interest();

    /**
     * What handleRequest gets as its context for the request object; the remoting context itself
     * unless overridden.
     */
    default RemotingContext preHandleRequest(RemotingContext remotingCtx, Object request) {
        return remotingCtx;
    }

    Object handleRequest(RemotingContext ctx, T request) throws Exception;

    /** Answers through the async context with what the sync handleRequest returns. */
    default void handleRequest(RemotingContext ctx, AsyncContext asyncCtx, T request) {
        try {
            asyncCtx.sendResponse(handleRequest(ctx, request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    default Executor getExecutor() {
        return null;
    }

    default boolean processInIOThread() {
        return false;
    }

    default ExecutorSelector getExecutorSelector() {
        return null;
    }

    /**
     * Chooses the executor of a request from its class name and header.
     */
    interface ExecutorSelector {
        Executor select(String requestClass, Object requestHeader);
    }
}
