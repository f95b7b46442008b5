package com.alipay.remoting;

import com.alipay.remoting.rpc.protocol.UserProcessor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the remoting framework's server base: init once, then start on the port (on every
 * interface or on one ip), and stop.
 */
public abstract class RemotingServer {

    protected int             port;
    private final AtomicBoolean inited = new AtomicBoolean(false);

    public RemotingServer(int port) {
        this.port = port;
    }

    public void init() {
        if (inited.compareAndSet(false, true)) {
            doInit();
        }
    }

    /**
     * With no started flag here, a second start runs doStart again. A failure throws
     * IllegalStateException, while the framework logs it and returns false.
     */
    public boolean start() {
        init();
        try {
            return doStart();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start the server on port " + port, e);
        }
    }

    public boolean start(String ip) {
        init();
        try {
            return doStart(ip);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start the server on " + ip + ":" + port, e);
        }
    }

    public void stop() {
        doStop();
    }

    public abstract void registerUserProcessor(UserProcessor<?> processor);

    protected abstract void doInit();

    protected abstract boolean doStart() throws InterruptedException;

    protected abstract boolean doStart(String ip) throws InterruptedException;

    protected abstract void doStop();
}
