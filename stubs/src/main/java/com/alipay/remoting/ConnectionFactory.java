package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's connection factory.
 */
public interface ConnectionFactory {

    void init(ConnectionEventHandler connectionEventHandler);

    Connection createConnection(Url url) throws Exception;

    Connection createConnection(String targetIP, int targetPort, byte version, int connectTimeout)
                                                                                                 throws Exception;
}
