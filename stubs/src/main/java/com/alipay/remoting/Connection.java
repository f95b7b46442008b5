package com.alipay.remoting;

import com.alipay.remoting.log.BoltLoggerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Stand-in for the remoting framework's connection: a channel with its pending invoke futures,
 * the pool keys it is kept under and the id to pool-key mapping of group calls. When the channel
 * closes, every pending future is answered with its connection-closed response.
 */
public class Connection {

    private static final Logger                     logger          = BoltLoggerFactory
                                                                        .getLogger("CommonDefault");

    public static final AttributeKey<Connection>    CONNECTION      = AttributeKey
                                                                        .valueOf("connection");
    public static final AttributeKey<Byte>          PROTOCOL        = AttributeKey
                                                                        .valueOf("protocol");
    public static final AttributeKey<Integer>       HEARTBEAT_COUNT = AttributeKey
                                                                        .valueOf("heartbeatCount");

    private final Channel                           channel;
    private Url                                     url;
    private final Set<String>                       poolKeys        = ConcurrentHashMap
                                                                        .newKeySet();
    private final ConcurrentHashMap<Integer, InvokeFuture> invokeFutureMap = new ConcurrentHashMap<Integer, InvokeFuture>();
    private final ConcurrentHashMap<Integer, String> id2PoolKey     = new ConcurrentHashMap<Integer, String>();

    public Connection(Channel channel) {
        this.channel = channel;
        this.channel.attr(CONNECTION).set(this);
        this.channel.attr(HEARTBEAT_COUNT).set(0);
        this.channel.closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                onClose();
            }
        });
    }

    public Connection(Channel channel, Url url) {
        this(channel);
        this.url = url;
        this.channel.attr(PROTOCOL).set(url.getProtocol());
    }

    private void onClose() {
        for (Integer id : invokeFutureMap.keySet()) {
            InvokeFuture future = removeInvokeFuture(id);
            if (future == null) {
                continue;
            }
            try {
                future.putResponse(future.createConnectionClosedResponse(getRemoteAddress()));
                future.cancelTimeout();
                future.tryAsyncExecuteInvokeCallbackAbnormally();
            } catch (Throwable t) {
                logger.error("Exception caught when answering invoke future " + id
                             + " of a closed connection.", t);
            }
        }
    }

    public boolean isFine() {
        return channel.isActive();
    }

    public void close() {
        channel.close();
    }

    public Channel getChannel() {
        return channel;
    }

    public Url getUrl() {
        return url;
    }

    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) channel.remoteAddress();
    }

    public void addPoolKey(String poolKey) {
        poolKeys.add(poolKey);
    }

    public void removePoolKey(String poolKey) {
        poolKeys.remove(poolKey);
    }

    /**
     * This stub replaces any future already held under the same id, while the framework's
     * Connection uses putIfAbsent, keeps the first one and returns it.
     */
    public void addInvokeFuture(InvokeFuture future) {
        invokeFutureMap.put(future.invokeId(), future);
    }

    public InvokeFuture removeInvokeFuture(int id) {
        return invokeFutureMap.remove(id);
    }

    public void addIdPoolKeyMapping(Integer id, String poolKey) {
        id2PoolKey.put(id, poolKey);
    }

    public String removeIdPoolKeyMapping(Integer id) {
        return id2PoolKey.remove(id);
    }
}
