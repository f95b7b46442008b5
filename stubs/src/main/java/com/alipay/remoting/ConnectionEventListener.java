package com.alipay.remoting;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the remoting framework's connection event listener: calls the processors added for
 * an event type.
 */
public class ConnectionEventListener {

    private final ConcurrentHashMap<ConnectionEventType, List<ConnectionEventProcessor>> processors = new ConcurrentHashMap<ConnectionEventType, List<ConnectionEventProcessor>>();

    public void onEvent(ConnectionEventType type, String remoteAddress, Connection conn) {
        List<ConnectionEventProcessor> list = processors.get(type);
        if (list != null) {
            for (ConnectionEventProcessor processor : list) {
                processor.onEvent(remoteAddress, conn);
            }
        }
    }

    public void addConnectionEventProcessor(ConnectionEventType type,
                                            ConnectionEventProcessor processor) {
        List<ConnectionEventProcessor> list = processors.get(type);
        if (list == null) {
            processors.putIfAbsent(type, new CopyOnWriteArrayList<ConnectionEventProcessor>());
            list = processors.get(type);
        }
        list.add(processor);
    }
}
