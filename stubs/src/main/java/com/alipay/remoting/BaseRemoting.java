package com.alipay.remoting;

import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.util.RemotingUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Stand-in for the remoting framework's base remoting: sync, callback and one-way calls over a
 * connection. Subclasses make the invoke futures.
 */
public abstract class BaseRemoting {

    private static final Logger logger = BoltLoggerFactory.getLogger("CommonDefault");

    protected CommandFactory    commandFactory;

    public BaseRemoting(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    /**
     * Writes the request and waits for its answer; a failed write gives the send-failed response,
     * no answer in time the timeout response.
     */
    public RemotingCommand invokeSync(final Connection conn, final RemotingCommand request,
                                      final int timeoutMillis) throws RemotingException,
                                                              InterruptedException {
        final InvokeFuture future = createInvokeFuture(request, request.getInvokeContext());
        conn.addInvokeFuture(future);
        final int requestId = request.getId();
        // The framework wraps this write in a try and turns an exception thrown by the write
        // itself into a send-failed response; in this stub such an exception propagates.
        conn.getChannel().writeAndFlush(request).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (!f.isSuccess()) {
                    conn.removeInvokeFuture(requestId);
                    future.putResponse(commandFactory.createSendFailedResponse(
                        conn.getRemoteAddress(), f.cause()));
                    logger.error("Invoke send failed, id=" + requestId, f.cause());
                }
            }
        });
        RemotingCommand response = future.waitResponse(timeoutMillis);
        if (response == null) {
            conn.removeInvokeFuture(requestId);
            response = commandFactory.createTimeoutResponse(conn.getRemoteAddress());
        }
        return response;
    }

    /**
     * Writes the request; its answer, a timeout response or a send-failed response goes to the
     * callback.
     */
    public void invokeWithCallback(final Connection conn, final RemotingCommand request,
                                   final InvokeCallback invokeCallback, final int timeoutMillis) {
        final InvokeFuture future = createInvokeFuture(conn, request, request.getInvokeContext(),
            invokeCallback);
        conn.addInvokeFuture(future);
        final int requestId = request.getId();
        Timeout timeout = TimerHolder.getTimer().newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) {
                InvokeFuture future = conn.removeInvokeFuture(requestId);
                if (future != null) {
                    future.putResponse(commandFactory.createTimeoutResponse(conn
                        .getRemoteAddress()));
                    future.tryAsyncExecuteInvokeCallbackAbnormally();
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        future.addTimeout(timeout);
        // The framework catches an exception thrown while scheduling the timeout or writing, and
        // answers the callback with a send-failed response; in this stub it propagates with the
        // future still registered.
        conn.getChannel().writeAndFlush(request).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (!f.isSuccess()) {
                    InvokeFuture future = conn.removeInvokeFuture(requestId);
                    if (future != null) {
                        future.cancelTimeout();
                        future.putResponse(commandFactory.createSendFailedResponse(
                            conn.getRemoteAddress(), f.cause()));
                        future.tryAsyncExecuteInvokeCallbackAbnormally();
                    }
                    logger.error("Invoke send failed, id=" + requestId, f.cause());
                }
            }
        });
    }

    public void oneway(final Connection conn, final RemotingCommand request) {
        conn.getChannel().writeAndFlush(request).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (!f.isSuccess()) {
                    logger.error("Invoke send failed. The address is "
                                 + RemotingUtil.parseRemoteAddress(conn.getChannel()), f.cause());
                }
            }
        });
    }

    protected abstract InvokeFuture createInvokeFuture(RemotingCommand request,
                                                       InvokeContext invokeContext);

    protected abstract InvokeFuture createInvokeFuture(Connection conn, RemotingCommand request,
                                                       InvokeContext invokeContext,
                                                       InvokeCallback invokeCallback);
}
