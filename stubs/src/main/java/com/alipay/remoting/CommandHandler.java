package com.alipay.remoting;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the remoting framework's command handler of a protocol: takes a decoded command,
 * or a List of them.
 */
public interface CommandHandler {

    void handleCommand(RemotingContext ctx, Object msg) throws Exception;

    ExecutorService getDefaultExecutor();
}
