/*
 * Tracks one request sent to a set of connections and completes once responses from as many
 * distinct connections as the group size have been stored. Each putResponse puts the response into
 * a map keyed by connection and counts a latch down. When the latch reaches zero, the timeout is
 * cancelled and the callback, if any, is scheduled once on its own executor or the default one.
 * Without a callback, callers block in waitDone instead. Every stored response is decoded before
 * results are handed out, and a decode failure withholds them.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.log.BoltLoggerFactory;

import io.netty.util.Timeout;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class GroupAllConnectionInvokerFuture implements InvokeFuture {

    private static final Logger logger = BoltLoggerFactory.getLogger("MsgRemoting");

    /**
     * Starts at the group size and is counted down once per distinct connection, so a count of
     * zero means every expected response is in.
     */
    private final CountDownLatch countDownLatch;

    /**
     * Ensures the callback is scheduled at most once, whether the trigger is the last response or
     * the abnormal path.
     */
    private final AtomicBoolean executeCallbackOnlyOnce  = new AtomicBoolean(false);

    /**
     * Supplied by the caller; the same map instance is filled by putResponse and passed to the
     * callback.
     */
    private ConcurrentHashMap<Connection, ResponseCommand> resultMap;

    private Timeout                timeout;

    private int                    currentInvokeId;

    private ClassLoader            classLoader;

    private GroupAllConnectionInvokeCallBack callback;

    private CommandFactory commandFactory;

    private Throwable cause;

    private Executor defaultExecutor;

    private InvokeContext invokeContext;

    /**
     * Captures the constructing thread's context class loader for getAppClassLoader. For example,
     * a groupSize of 3 needs putResponse calls for three different connections before isDone
     * returns true.
     */
    public GroupAllConnectionInvokerFuture(CommandFactory commandFactory,
                                           ConcurrentHashMap<Connection, ResponseCommand> resultMap,
                                           GroupAllConnectionInvokeCallBack callback,
                                           Executor defaultExecutor, int groupSize) {
        this.callback = callback;
        this.resultMap = resultMap;
        this.countDownLatch = new CountDownLatch(groupSize);
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.defaultExecutor = defaultExecutor;
        this.commandFactory = commandFactory;
    }

    /**
     * With no callback, the callback field stays null, so executeInvokeCallback does nothing and
     * results are read after waitDone.
     */
    public GroupAllConnectionInvokerFuture(CommandFactory commandFactory,
                                           ConcurrentHashMap<Connection, ResponseCommand> resultMap,
                                           Executor defaultExecutor, int groupSize) {
        this.resultMap = resultMap;
        this.countDownLatch = new CountDownLatch(groupSize);
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.defaultExecutor = defaultExecutor;
        this.commandFactory = commandFactory;
    }

    @Override
    public RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns false if the latch does not reach zero within timeoutMillis, or if any stored
     * response fails to decode. Because of the short-circuit &&, decoding runs only after a
     * successful wait.
     */
    public boolean waitDone(long timeoutMillis) throws InterruptedException{
        return this.countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS) && decodeResponse();
    }

    /**
     * Decodes each non-null response in map iteration order and stops at the first failure, which
     * is logged; a null map counts as success.
     */
    private boolean decodeResponse() {
        boolean result = true;
        if (this.resultMap != null) {
            for (ResponseCommand responseCommand : resultMap.values()) {
                if (responseCommand != null) {
                    try {
                        responseCommand.decodeContent();
                    } catch (Throwable e) {
                        logger.error("decode response error", e);
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public RemotingCommand waitResponse() throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemotingCommand createConnectionClosedResponse(InetSocketAddress responseHost) {
        return this.commandFactory.createConnectionClosedResponse(responseHost, "Connection closed");
    }

    @Override
    public void putResponse(RemotingCommand response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the first response per connection counts the latch down; a repeat for the same
     * connection is dropped by putIfAbsent, but still reaches the isDone check, where the once
     * flag blocks a second schedule.
     */
    public void putResponse(Connection conn, ResponseCommand response) {
        if (this.resultMap.putIfAbsent(conn, response) == null) {
            this.countDownLatch.countDown();
        }
        if (isDone()) {
            cancelTimeout();
            executeInvokeCallback();
        }
    }

    @Override
    public int invokeId() {
        return this.currentInvokeId;
    }

    public void setCurrentInvokeId(int currentInvokeId) {
        this.currentInvokeId = currentInvokeId;
    }

    /**
     * The compare-and-set admits only the first caller, even when the last response and the
     * abnormal path race.
     */
    @Override
    public void executeInvokeCallback() {
        if (callback != null) {
            if (this.executeCallbackOnlyOnce.compareAndSet(false, true)) {
                executeCallback();
            }
        }
    }

    /**
     * Falls back to the default executor when the callback supplies none. The callback runs only
     * if every response decodes, and exceptions thrown inside it are logged, not propagated.
     */
    private void executeCallback() {
        Executor executor = this.callback.getExecutor();
        if (executor == null) {
            executor = this.defaultExecutor;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (decodeResponse()) {
                        callback.onResponse(resultMap);
                    }
                } catch (Exception e) {
                    logger.error("execute callback failed", e);
                }
            }
        });
    }

    /**
     * Schedules the callback regardless of how many responses have arrived, so the callback may
     * receive a partially filled map.
     */
    @Override
    public void tryAsyncExecuteInvokeCallbackAbnormally() {
        executeInvokeCallback();
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public InvokeCallback getInvokeCallback() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addTimeout(Timeout timeout) {
        this.timeout = timeout;
    }

    /**
     * The timeout is set only through addTimeout; if it was never added, cancelling does nothing.
     */
    @Override
    public void cancelTimeout() {
        if (this.timeout != null) {
            this.timeout.cancel();
        }
    }

    @Override
    public boolean isDone() {
        return this.countDownLatch.getCount() == 0;
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return this.classLoader;
    }

    @Override
    public byte getProtocolCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvokeContext getInvokeContext() {
        return this.invokeContext;
    }

    public void setInvokeContext(InvokeContext invokeContext) {
        this.invokeContext = invokeContext;
    }
}
