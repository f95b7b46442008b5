package com.alipay.remoting;

import com.alipay.remoting.log.BoltLoggerFactory;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * Stand-in for the remoting framework's processor base: runs doProcess on its own executor, else
 * on the default one. A rejected task surfaces as RejectedExecutionException.
 */
public abstract class AbstractRemotingProcessor<T extends RemotingCommand> implements
                                                                          RemotingProcessor<T> {

    private static final Logger logger = BoltLoggerFactory.getLogger("CommonDefault");

    private ExecutorService     executor;

    public AbstractRemotingProcessor() {
    }

    /**
     * The framework's processor base also has constructors that take and keep a command factory;
     * this stub holds only an executor.
     */
    public AbstractRemotingProcessor(ExecutorService executor) {
        this.executor = executor;
    }

    public abstract void doProcess(RemotingContext ctx, T msg) throws Exception;

    @Override
    public void process(final RemotingContext ctx, final T msg, ExecutorService defaultExecutor)
                                                                                           throws Exception {
        (executor != null ? executor : defaultExecutor).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doProcess(ctx, msg);
                } catch (Throwable e) {
                    logger.error("Exception caught when processing command, id=" + msg.getId(), e);
                }
            }
        });
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
