package com.alipay.remoting.rpc.tr.protocol;

/**
 * This interface defines some processing interfaces for custom serializer.
 * 
 */
public interface TrCustomProcessor<T> {

    /**
     * Returns the response to send back when execution of a request is rejected.
     * 
     * @param responseMsg
     *                the message to build the response from.
     * @return the response object
     */
    public Object onRejectedExecutionException(T responseMsg);
}
