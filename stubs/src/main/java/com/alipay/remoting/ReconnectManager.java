package com.alipay.remoting;

import com.alipay.remoting.log.BoltLoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

/**
 * Stand-in for the remoting framework's reconnect manager: a background thread connects each
 * queued url through the connection manager, retrying every second until it connects, unless the
 * url is cancelled.
 */
public class ReconnectManager {

    private static final Logger            logger         = BoltLoggerFactory
                                                              .getLogger("CommonDefault");
    private static final long              RETRY_INTERVAL = 1000;

    private final ConnectionManager        connectionManager;
    private final LinkedBlockingQueue<Url> tasks          = new LinkedBlockingQueue<Url>();
    private final Set<String>              canceled       = ConcurrentHashMap.newKeySet();
    private final Thread                   thread;
    private volatile boolean               started        = true;

    public ReconnectManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.thread = new NamedThreadFactory("reconnect").newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (reconnect(tasks.take())) {
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        this.thread.start();
    }

    /**
     * Connects the url under the lock that {@link #stop()} takes, so no connect starts after stop
     * and stop waits for one under way. Returns false once stopped.
     */
    private boolean reconnect(Url url) throws InterruptedException {
        synchronized (this) {
            if (!started) {
                return false;
            }
            if (canceled.contains(url.getUniqueKey())) {
                return true;
            }
            try {
                connectionManager.getAndCreateIfAbsent(url);
                return true;
            } catch (Exception e) {
                logger.warn("Reconnect to " + url.getUniqueKey() + " failed, retry later.");
            }
        }
        Thread.sleep(RETRY_INTERVAL);
        tasks.add(url);
        return true;
    }

    public void addReconnectTask(Url url) {
        tasks.add(url);
    }

    public void addCancelUrl(Url url) {
        canceled.add(url.getUniqueKey());
    }

    public void removeCancelUrl(Url url) {
        canceled.remove(url.getUniqueKey());
    }

    public void stop() {
        synchronized (this) {
            started = false;
        }
        thread.interrupt();
    }
}
