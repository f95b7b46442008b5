/*
 * Holds the outcome of one remote call identified by invokeId. putResponse stores the response and
 * releases a one-count latch; callers then either block in waitResponse or have the registered
 * callback run. Response content is decoded on the reading side: every waitResponse or callback
 * run casts the stored command to ResponseCommand and calls decodeContent, and a decode failure is
 * saved as cause, so waiters get null and the callback gets onException. The callback runs at most
 * once, guarded by an atomic flag, on the callback's own executor or else the default one given at
 * construction. The creating thread's context class loader and an optional timer timeout are kept
 * for the caller.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class SingleInvokeFuture implements InvokeFuture {

    private static final Logger logger = BoltLoggerFactory.getLogger(SingleInvokeFuture.class);

    /**
     * Count of one: the first putResponse releases all waiters, and later calls replace the stored
     * response while the latch stays at zero.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * volatile so a response written in putResponse is visible to the threads that read it after
     * the latch opens.
     */
    private volatile RemotingCommand responseCommand;

    private final AtomicBoolean executeCallbackOnlyOnce = new AtomicBoolean(false);

    private InvokeCallback callback;

    private Throwable cause;

    private int invokeId;

    private ClassLoader classLoader;

    private Executor defaultExecutor;

    private CommandFactory commandFactory;

    private Timeout timeout;

    private InvokeContext invokeContext;

    public SingleInvokeFuture(CommandFactory commandFactory, final int invokeId,
                              InvokeCallback callback, Executor defaultExecutor) {
        this.invokeId = invokeId;
        this.callback = callback;
        // Captured from the thread that constructs the future and handed back by
        // getAppClassLoader.
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.defaultExecutor = defaultExecutor;
        this.commandFactory = commandFactory;
    }

    /*
     * wait response, if timeout return null.
     */
    @Override
    public RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException {
        // The boolean from await is ignored; after a timeout responseCommand is still null,
        // decodeResponseCommand returns true for null, and the method returns null.
        this.countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    	if(this.decodeResponseCommand()){
    		return this.responseCommand;
    	}else{
    		return null;
    	}
    }
    
    /**
     * Returns true when there is nothing to decode or decoding succeeded, false only when
     * decodeContent threw; decodeContent is called again on every call, whether from a waiter or
     * the callback.
     */
    private boolean decodeResponseCommand(){
    	boolean result = true;
    	if (this.responseCommand != null) {
    		try{
    			((ResponseCommand) this.responseCommand).decodeContent();
    		}catch(Throwable e){
    			logger.error("decode response error", e);
    			this.cause = e;
    			result = false;
    		}
    	}
    	return result;
    }

    @Override
    public RemotingCommand waitResponse() throws InterruptedException {
        this.countDownLatch.await();
        if(this.decodeResponseCommand()){
    		return this.responseCommand;
    	}else{
    		return null;
    	}
    }

    @Override
    public RemotingCommand createConnectionClosedResponse(InetSocketAddress responseHost) {
        return this.commandFactory.createConnectionClosedResponse(responseHost,
            "Connection closed.");
    }

    @Override
    public void putResponse(final RemotingCommand response) {
        // Stored before countDown so any thread woken by the latch reads this response.
        this.responseCommand = response;
        this.countDownLatch.countDown();
    }

    @Override
    public int invokeId() {
        return this.invokeId;
    }

    @Override
    public void executeInvokeCallback() {
        if (this.callback != null) {
            // The first caller to win compareAndSet schedules the callback, and later calls do
            // nothing; with no callback the flag is never set.
            if (this.executeCallbackOnlyOnce.compareAndSet(false, true)) {
                executeCallback();
            }
        }
    }

    private void executeCallback() {
        // The callback's own executor wins; defaultExecutor is used only when getExecutor returns
        // null.
        Executor executor = this.callback.getExecutor();
        if (executor == null) {
            executor = this.defaultExecutor;
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                	// If decoding fails, the callback gets the decode error instead of the response.
                	if(SingleInvokeFuture.this.decodeResponseCommand()){
                		// responseCommand can be null here if the callback runs before any
                		// response arrives, since decodeResponseCommand returns true for null.
                		SingleInvokeFuture.this.callback.onResponse(SingleInvokeFuture.this.responseCommand);
                	}else{
                		SingleInvokeFuture.this.callback.onException(SingleInvokeFuture.this.cause);
                	}
                } catch (Exception e) {
                    // Exceptions thrown by onResponse or onException are logged and not rethrown.
                    logger.error("execute callback failed", e);
                }
            }

        });
    }

    @Override
    public void tryAsyncExecuteInvokeCallbackAbnormally() {
        // Uses the same once-only path as a normal run; only the response or cause set beforehand
        // tells the two cases apart.
        executeInvokeCallback();
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public InvokeCallback getInvokeCallback() {
        return this.callback;
    }

    @Override
    public void addTimeout(Timeout timeout) {
        this.timeout = timeout;
    }

    @Override
    public void cancelTimeout() {
        // No-op when addTimeout was never called.
        if (this.timeout != null) {
            this.timeout.cancel();
        }
    }

    @Override
    public boolean isDone() {
        // True once putResponse has been called at least once.
        return this.countDownLatch.getCount() == 0;
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return this.classLoader;
    }

    @Override
    public byte getProtocolCode() {
        // This future carries no protocol code, so any caller asking for one gets
        // UnsupportedOperationException.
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
