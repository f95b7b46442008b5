package com.alipay.remoting;

import com.alipay.remoting.exception.RemotingException;

import java.util.List;

/**
 * Stand-in for the remoting framework's connection manager: connections in pools by pool key.
 */
public interface ConnectionManager {

    void init();

    void add(Connection connection, String poolKey);

    Connection get(String poolKey);

    List<Connection> getAll(String poolKey);

    int count(String poolKey);

    void remove(Connection connection);

    void remove(Connection connection, String poolKey);

    void remove(String poolKey);

    void removeAll();

    Connection getAndCreateIfAbsent(Url url) throws RemotingException;
}
