package com.alipay.remoting;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the remoting framework's command processor.
 */
public interface RemotingProcessor<T extends RemotingCommand> {

    void process(RemotingContext ctx, T msg, ExecutorService defaultExecutor) throws Exception;
}
