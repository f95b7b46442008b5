package com.alipay.remoting;

import com.alipay.remoting.exception.RemotingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the remoting framework's default connection manager: pools of connections by pool
 * key (a url's unique key or a group name); url pools are filled through the connection factory.
 */
public class DefaultConnectionManager implements ConnectionManager {

    private final ConcurrentHashMap<String, List<Connection>> pools = new ConcurrentHashMap<String, List<Connection>>();
    private ConnectionFactory                                 connectionFactory;
    private ConnectionEventHandler                            connectionEventHandler;

    public DefaultConnectionManager() {
    }

    /**
     * This stub ignores the address parser, while the framework's manager keeps it.
     */
    public DefaultConnectionManager(ConnectionFactory connectionFactory,
                                    RemotingAddressParser addressParser,
                                    ConnectionEventHandler connectionEventHandler) {
        this.connectionFactory = connectionFactory;
        this.connectionEventHandler = connectionEventHandler;
    }

    @Override
    public void init() {
        if (connectionFactory != null) {
            connectionFactory.init(connectionEventHandler);
        }
    }

    @Override
    public synchronized void add(Connection connection, String poolKey) {
        List<Connection> pool = pools.get(poolKey);
        if (pool == null) {
            pool = new CopyOnWriteArrayList<Connection>();
            pools.put(poolKey, pool);
        }
        if (!pool.contains(connection)) {
            pool.add(connection);
        }
    }

    @Override
    public Connection get(String poolKey) {
        List<Connection> pool = getAll(poolKey);
        // Picks at random among all pooled connections, closed ones included. The framework's
        // random strategy retries a few times for one that is still fine and gives null if it
        // finds none.
        return pool.isEmpty() ? null : pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    @Override
    public List<Connection> getAll(String poolKey) {
        List<Connection> pool = pools.get(poolKey);
        return pool == null ? Collections.<Connection> emptyList() : new ArrayList<Connection>(pool);
    }

    @Override
    public int count(String poolKey) {
        return getAll(poolKey).size();
    }

    @Override
    public synchronized void remove(Connection connection) {
        for (String poolKey : new ArrayList<String>(pools.keySet())) {
            remove(connection, poolKey);
        }
    }

    @Override
    public synchronized void remove(Connection connection, String poolKey) {
        List<Connection> pool = pools.get(poolKey);
        if (pool != null) {
            pool.remove(connection);
            if (pool.isEmpty()) {
                pools.remove(poolKey);
            }
        }
    }

    /**
     * Drops the pool and closes its connections.
     */
    @Override
    public void remove(String poolKey) {
        List<Connection> pool = pools.remove(poolKey);
        if (pool != null) {
            for (Connection connection : pool) {
                connection.close();
            }
        }
    }

    @Override
    public void removeAll() {
        for (String poolKey : new ArrayList<String>(pools.keySet())) {
            remove(poolKey);
        }
    }

    /**
     * Returns a connection of the url's pool, first dropping its closed connections and making
     * the url's number of connections when the pool is empty.
     */
    @Override
    public synchronized Connection getAndCreateIfAbsent(Url url) throws RemotingException {
        for (Connection closed : getAll(url.getUniqueKey())) {
            if (!closed.isFine()) {
                remove(closed, url.getUniqueKey());
            }
        }
        Connection connection = get(url.getUniqueKey());
        if (connection != null) {
            return connection;
        }
        for (int i = 0; i < Math.max(1, url.getConnNum()); i++) {
            try {
                add(connectionFactory.createConnection(url), url.getUniqueKey());
            } catch (Exception e) {
                throw new RemotingException("Create connection to " + url.getUniqueKey()
                                            + " failed", e);
            }
        }
        return get(url.getUniqueKey());
    }
}
