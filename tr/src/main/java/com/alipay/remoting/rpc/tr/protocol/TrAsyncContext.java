/*
 * Lets a tr request processor reply later, at most once per request.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.RemotingContext;
import com.taobao.remoting.impl.ConnectionRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The AsyncContext for Tr processor.
 * 
 */
public class TrAsyncContext implements AsyncContext {
    RemotingContext     ctx;
    ConnectionRequest   cmd;
    private AtomicBoolean isResponseSentAlready = new AtomicBoolean();

    /**
     * Default constructor.
     * 
     * @param ctx
     * @param cmd
     */
    public TrAsyncContext(RemotingContext ctx, ConnectionRequest cmd) {
        this.ctx = ctx;
        this.cmd = cmd;
    }

    @Override
    public void sendResponse(Object responseObject) {
        // compareAndSet lets exactly one caller through, even across threads. The response is
        // built from the stored request and the local host, and sendResponseIfNecessary gets the
        // request's direction. Any later call throws IllegalStateException.
        if (isResponseSentAlready.compareAndSet(false, true)) {
            TrRequestProcessor
                .sendResponseIfNecessary(
                    ctx,
                    cmd.getDirection(),
                    TrResponseCommand.createNormalResponse(cmd,
                        TrRequestProcessor.getResponseHost(ctx), responseObject));
        } else {
            throw new IllegalStateException("Should not send tr response repeatedly!");
        }

    }
}
