package com.alipay.remoting.rpc;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeCallbackListener;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.RemotingCommand;

import io.netty.util.Timeout;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the remoting framework's invoke future: done with its first response; its listener
 * is called once.
 */
public class DefaultInvokeFuture implements InvokeFuture {

    private final int                    invokeId;
    private final InvokeCallbackListener callbackListener;
    private final InvokeCallback         callback;
    private final byte                   protocol;
    private final CommandFactory         commandFactory;
    private final InvokeContext          invokeContext;
    private final ClassLoader            classLoader     = Thread.currentThread()
                                                             .getContextClassLoader();
    private final CountDownLatch         countDownLatch  = new CountDownLatch(1);
    private final AtomicBoolean          callbackCalled = new AtomicBoolean();
    private volatile RemotingCommand     responseCommand;
    private Timeout                      timeout;

    public DefaultInvokeFuture(int invokeId, InvokeCallbackListener callbackListener,
                               InvokeCallback callback, byte protocol,
                               CommandFactory commandFactory) {
        this(invokeId, callbackListener, callback, protocol, commandFactory, null);
    }

    public DefaultInvokeFuture(int invokeId, InvokeCallbackListener callbackListener,
                               InvokeCallback callback, byte protocol,
                               CommandFactory commandFactory, InvokeContext invokeContext) {
        this.invokeId = invokeId;
        this.callbackListener = callbackListener;
        this.callback = callback;
        this.protocol = protocol;
        this.commandFactory = commandFactory;
        this.invokeContext = invokeContext;
    }

    @Override
    public RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException {
        countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return responseCommand;
    }

    @Override
    public RemotingCommand waitResponse() throws InterruptedException {
        countDownLatch.await();
        return responseCommand;
    }

    @Override
    public RemotingCommand createConnectionClosedResponse(InetSocketAddress responseHost) {
        return commandFactory.createConnectionClosedResponse(responseHost, "Connection closed.");
    }

    @Override
    public void putResponse(RemotingCommand response) {
        this.responseCommand = response;
        countDownLatch.countDown();
    }

    @Override
    public int invokeId() {
        return invokeId;
    }

    @Override
    public void executeInvokeCallback() {
        if (callbackListener != null && callbackCalled.compareAndSet(false, true)) {
            callbackListener.onResponse(this);
        }
    }

    @Override
    public void tryAsyncExecuteInvokeCallbackAbnormally() {
        // This runs the callback at once on the calling thread, while the framework hands it to
        // the protocol command handler's default executor when there is one.
        executeInvokeCallback();
    }

    @Override
    public Throwable getCause() {
        // This is always null here, with no way to set it, while the framework's future returns
        // the cause stored on it.
        return null;
    }

    @Override
    public InvokeCallback getInvokeCallback() {
        return callback;
    }

    @Override
    public void addTimeout(Timeout timeout) {
        this.timeout = timeout;
    }

    @Override
    public void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
        }
    }

    @Override
    public boolean isDone() {
        return countDownLatch.getCount() == 0;
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return classLoader;
    }

    @Override
    public byte getProtocolCode() {
        return protocol;
    }

    @Override
    public InvokeContext getInvokeContext() {
        return invokeContext;
    }
}
