package com.alipay.remoting;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remoting framework's processor manager: processors by command code value and a
 * default executor that exists from construction until one is registered in its place.
 */
public class ProcessorManager {

    private final ConcurrentHashMap<Short, RemotingProcessor<?>> processors = new ConcurrentHashMap<Short, RemotingProcessor<?>>();
    private volatile ExecutorService                             defaultExecutor;

    public ProcessorManager() {
        this.defaultExecutor = new ThreadPoolExecutor(20, 400, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(600), new NamedThreadFactory("remoting-default-executor"));
    }

    public void registerProcessor(CommandCode cmdCode, RemotingProcessor<?> processor) {
        processors.put(cmdCode.value(), processor);
    }

    public RemotingProcessor<?> getProcessor(CommandCode cmdCode) {
        return processors.get(cmdCode.value());
    }

    public void registerDefaultExecutor(ExecutorService executor) {
        this.defaultExecutor = executor;
    }

    public ExecutorService getDefaultExecutor() {
        return defaultExecutor;
    }
}
