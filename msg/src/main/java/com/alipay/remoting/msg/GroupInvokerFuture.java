/*
 * Collects responses for a request spread across groups, keyed by group string, and fires a
 * callback once responses for groupSize distinct groups are stored. putResponse puts each response
 * into the shared map and counts a latch down for every new key. At zero, it cancels the timeout
 * and schedules the callback once, on the callback's executor or the default one. Every response
 * is decoded before the callback sees the map, and any decode failure suppresses the callback.
 * Both waitResponse methods throw, so results arrive only through the callback.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandFactory;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class GroupInvokerFuture implements InvokeFuture {

    private static final Logger logger = BoltLoggerFactory.getLogger("MsgRemoting");

    /**
     * Initialised to the group size; reaches zero only after that many distinct group keys have
     * been stored.
     */
    private final CountDownLatch countDownLatch;

    /**
     * Keeps the callback from being scheduled more than once across completion and the abnormal
     * path.
     */
    private final AtomicBoolean executeCallbackOnlyOnce  = new AtomicBoolean(false);

    private ConcurrentHashMap<String, ResponseCommand> responseCommandMap;

    private Timeout                timeout;

    private int                    currentInvokeId;

    private ClassLoader            classLoader;

    private GroupInvokeCallback callback;

    private CommandFactory commandFactory;

    private Throwable cause;

    private Executor defaultExecutor;

    private InvokeContext invokeContext;

    /**
     * Records the constructing thread's context class loader. For example, with a groupSize of 2,
     * responses for groups "a" and "b" complete the future, while a second response for "a"
     * changes nothing.
     */
    public GroupInvokerFuture(CommandFactory commandFactory,
                              ConcurrentHashMap<String, ResponseCommand> responseCommandMap,
                              GroupInvokeCallback callback,
                              Executor defaultExecutor, int groupSize) {
        this.callback = callback;
        this.responseCommandMap = responseCommandMap;
        this.countDownLatch = new CountDownLatch(groupSize);
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.defaultExecutor = defaultExecutor;
        this.commandFactory = commandFactory;
    }

    @Override
    public RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException {
        throw new UnsupportedOperationException();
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
     * putIfAbsent keeps the first response per group and counts down only for new keys. The isDone
     * check still runs on duplicates, but the once flag stops a repeat schedule.
     */
    public void putResponse(String group, ResponseCommand response) {
        if (this.responseCommandMap.putIfAbsent(group, response) == null) {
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
     * Does nothing when no callback was given; otherwise only the first successful compare-and-set
     * schedules it.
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
     * Uses the callback's executor when it is non-null, else the default one. The callback is
     * skipped if decoding fails, and its exceptions are logged rather than rethrown.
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
                        callback.onResponse(responseCommandMap);
                    }
                } catch (Exception e) {
                    logger.error("execute callback failed", e);
                }
            }
        });
    }

    /**
     * Stops at the first response whose decoding throws, logging it and returning false; null
     * entries are skipped, and a null map counts as success.
     */
    private boolean decodeResponse() {
        boolean result = true;
        if (this.responseCommandMap != null) {
            for (ResponseCommand responseCommand : responseCommandMap.values()) {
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

    /**
     * Does not check isDone, so the callback can run with only the responses stored so far.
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
     * No-op until addTimeout has supplied a timeout.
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
