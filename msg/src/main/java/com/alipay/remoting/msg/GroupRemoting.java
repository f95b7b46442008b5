/*
 * Sends request commands to logical connection groups on top of BaseRemoting. Single-target calls
 * (oneway, sync, callback) use chooseConnection, which takes all connections of the group from the
 * ConnectionManager and lets the FilterConnectionSelectStrategy pick one, then fall back on the
 * base invoke methods. Fan-out calls send one command to every connection of a group, or one
 * command per group. They gather replies in a ConcurrentHashMap shared with an invoker future, and
 * a timer or a blocking wait fills in timeout responses for slots still empty. The
 * ConnectionManager and default executor must be set before any group call, because
 * chooseConnection and the futures use them.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.BaseRemoting;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionManager;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.TimerHolder;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.util.RemotingUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class GroupRemoting extends BaseRemoting {
    protected static final Logger       logger             = BoltLoggerFactory
                                                               .getLogger("MsgRemoting");

    /** The connection selector which used for invoking with group*/
    protected FilterConnectionSelectStrategy connectionSelector;
    /**
     * Default timeout in milliseconds for the overloads that take no timeout; 1000L means one
     * second.
     */
    protected long                      opTimeout= 1000L;
    /**
     * Set through setConnectionManager; every group call reads it, so a group call made before it
     * is set ends in a NullPointerException.
     */
    private ConnectionManager           connectionManager;
    /**
     * Executor handed to every invoker future this class creates; each future takes the value
     * current at its creation.
     */
    private Executor                    defaultExecutor;

    public GroupRemoting(CommandFactory commandFactory,FilterConnectionSelectStrategy connectionSelector) {
        super(commandFactory);
        this.connectionSelector=connectionSelector;
    }

    /**
     * Plain delegate; invokeGroupSync reaches the base implementation through it once a connection
     * has been chosen.
     */
    @Override
    public RemotingCommand invokeSync(Connection conn, RemotingCommand request, int timeoutMillis)
            throws RemotingException, InterruptedException {
        return super.invokeSync(conn, request, timeoutMillis);
    }

    /**
     * Plain delegate, used by invokeGroupWithCallback after a connection has been chosen.
     */
    @Override
    public void invokeWithCallback(Connection conn, RemotingCommand request,
                                   InvokeCallback invokeCallback, int timeoutMillis) {
        super.invokeWithCallback(conn, request, invokeCallback, timeoutMillis);
    }


    /**
     * Sends one request of a multi-group call and records where its answer belongs. The future's
     * current invoke id becomes this request's id, the connection maps the id to the group, and
     * the shared future is registered on the connection before the write. If the write fails,
     * either later in the listener or at once in the catch, both registrations are undone and a
     * send-failed response is stored under the group, so the group still gets an entry.
     */
    private void invokeGroupWithFuture(final Connection conn, final String group, final RequestCommand request,
                                       final GroupInvokerFuture groupInvokerFuture, int timeoutMillis) {
        groupInvokerFuture.setCurrentInvokeId(request.getId());
        conn.addIdPoolKeyMapping(request.getId(),group);
        // Registration comes before the write, so both failure paths below always have a mapping
        // and a future to remove.
        conn.addInvokeFuture(groupInvokerFuture);
        try {
            conn.getChannel().writeAndFlush(request).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture f) throws Exception {
                    if (!f.isSuccess()) {
                        conn.removeInvokeFuture(request.getId());
                        conn.removeIdPoolKeyMapping(request.getId());
                        groupInvokerFuture.putResponse(group,(ResponseCommand) sendFailedResponse(conn, f.cause()));
                        logger.warn("Invoke send failed. The address is "
                                + RemotingUtil.parseRemoteAddress(conn.getChannel()), f.cause());
                    }
                }
            });
        } catch (Exception e) {
            conn.removeInvokeFuture(request.getId());
            conn.removeIdPoolKeyMapping(request.getId());
            if(groupInvokerFuture!=null){
                groupInvokerFuture.putResponse(group,(ResponseCommand) sendFailedResponse(conn, e));
            }
            logger.warn("Exception caught when sending invocation. The address is "
                    + RemotingUtil.parseRemoteAddress(conn.getChannel()), e);
        }
    }


    /**
     * Invoke remoting with group ignoring result
     */
    public void invokeGroupOneway(String group, RequestCommand request)throws RemotingException {
        if(group==null){
            throw new RemotingException("Null group");
        }
        if (request == null) {
            throw new RemotingException("Null command");
        }
        final Connection conn = chooseConnection(request,group);
        if (conn != null) {
            oneway(conn, request);
        } else {
            // Unlike invokeGroupSync, a group with no selectable connection is an error here
            // rather than a no-connection response.
            throw new RemotingException("Group: " + group + " has no connection.");
        }
    }
    /**
     * Invoking with group sync
     *
     * @param group a logical connection group
     * @param request
     * @return response
     * @throws RemotingException
     * @throws InterruptedException
     */
    public ResponseCommand invokeGroupSync(String group, RequestCommand request)
            throws RemotingException, InterruptedException {
        // Uses opTimeout, so the wait is 1000 ms unless that field is changed.
        return  invokeGroupSync(group,request,opTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Invoking with group sync
     *
     * @param group a logical connection group
     * @param request request
     * @param timeout timeout
     * @param timeUnit timeUnit
     * @return response
     * @throws RemotingException
     * @throws InterruptedException
     */
    public ResponseCommand invokeGroupSync(String group, RequestCommand request,long timeout,TimeUnit timeUnit)
            throws RemotingException, InterruptedException {
        if(group==null){
            throw new RemotingException("Null group");
        }
        if (request == null) {
            throw new RemotingException("Null command");
        }
        // Example: timeout 2 with TimeUnit.SECONDS gives 2000. The later cast to int keeps only
        // the low 32 bits, so the timeout has to stay below Integer.MAX_VALUE milliseconds.
        long timeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
        final Connection conn = chooseConnection(request,group);
        if (conn != null) {
            return (ResponseCommand) invokeSync(conn, request, (int) timeoutInMillis);
        }
        // No connection yields a no-connection response instead of an exception. The cast needs
        // commandFactory to be a MsgCommandFactory, otherwise a ClassCastException is thrown.
        return ((MsgCommandFactory)commandFactory).createNoConnectionResponse();
    }

    /**
     * Invoking with group callback
     *
     * @param group a logical connection group
     * @param request request
     * @param invokeCallback use to on response
     * @throws RemotingException
     * @throws InterruptedException
     */
    public void invokeGroupWithCallback(String group, RequestCommand request, InvokeCallback invokeCallback)
            throws RemotingException, InterruptedException {
        // Defaults to opTimeout milliseconds.
        invokeGroupWithCallback(group,request,invokeCallback, opTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Invoking with group callback
     *
     * @param group a logical connection group
     * @param request request
     * @param invokeCallback use to on response
     * @param time time
     * @param timeUnit timeUnit
     * @throws RemotingException
     * @throws InterruptedException
     */
    public void invokeGroupWithCallback(String group, RequestCommand request,
                                        InvokeCallback invokeCallback,long time,TimeUnit timeUnit)
            throws RemotingException, InterruptedException {
        if(group==null){
            throw new RemotingException("Null group");
        }
        if (request == null) {
            throw new RemotingException("Null command");
        }
        if (invokeCallback == null) {
            throw new RemotingException("Null invokeCallback");
        }
        if (timeUnit == null) {
            throw new RemotingException("Null TimeUnit");
        }
        final Connection conn = chooseConnection(request,group);
        if (conn != null) {
            // time is turned into milliseconds with TimeUnit.toMillis and cast to int; for
            // example, 3 seconds becomes 3000.
            invokeWithCallback(conn, request, invokeCallback,(int)timeUnit.toMillis(time));
        } else {
            // Without a connection the callback is still answered once, with a no-connection
            // response. That runs on the callback's own executor when it has one, otherwise on the
            // calling thread.
            if (invokeCallback != null) {
                final Executor executor = invokeCallback.getExecutor();
                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            invokeCallback.onResponse(((MsgCommandFactory)commandFactory).createNoConnectionResponse());
                        }
                    });
                } else {
                    invokeCallback.onResponse(((MsgCommandFactory)commandFactory).createNoConnectionResponse());
                }
            }
        }
    }

    /**
     * Sync operating for all connections in group
     * @param group group
     * @param command command
     * @return Connection to Response map
     */
    public Map<Connection,ResponseCommand> invokeGroupAllSync(final String group, RequestCommand command,
                                                              long timeout, TimeUnit timeUnit) throws RemotingException, InterruptedException{
        final List<Connection> connections;
        if (group == null) {
            throw new RemotingException("Null group");
        }
        if (command == null) {
            throw new RemotingException("Null command");
        }
        if (timeUnit == null) {
            throw new RemotingException("Null TimeUnit");
        }
        connections = connectionManager.getAll(group);
        if (connections != null && connections.size() > 0) {
            // Keyed by connection and shared with the future; the same map is the return value.
            ConcurrentHashMap<Connection,ResponseCommand>  resultMap=new ConcurrentHashMap<Connection,ResponseCommand>();
            long timeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
            // The future is built with the result map and the number of connections in the group.
            GroupAllConnectionInvokerFuture invokerFuture=  new GroupAllConnectionInvokerFuture(commandFactory, resultMap
                    , defaultExecutor, connections.size());
            // Every connection carries the same command object, so one invoke id identifies the
            // request on all of them.
            invokerFuture.setCurrentInvokeId(command.getId());
            for(Connection conn:connections){
                // A closed or unwritable connection is answered at once with a communication-error
                // response, so it still gets its slot in the result map.
                if (conn.isFine() && conn.getChannel().isWritable()) {
                    invokeGroupAllFuture(conn,group, command, invokerFuture, (int)timeoutInMillis);
                } else {
                    invokerFuture.putResponse(conn,((MsgCommandFactory)commandFactory)
                            .createCommErrorResponse(command, conn.getRemoteAddress(),
                                    "Connection is closed or not writable"));
                }
            }
            // When the wait ends without every reply, each connection still missing from the map
            // gets a timeout response. putIfAbsent returns null only when this thread stored the
            // timeout, and only then is the future removed from that connection. A reply that
            // lands between containsKey and putIfAbsent is kept.
            if(!invokerFuture.waitDone(timeoutInMillis)){
                for(Connection conn:connections){
                	if(!resultMap.containsKey(conn)){
                        if(resultMap.putIfAbsent(conn,commandFactory.createTimeoutResponse(conn.getRemoteAddress()))==null){
                            conn.removeInvokeFuture(command.getId());
                        }
                    }
                }
            }
            return resultMap;

        }else{
            // An empty or unknown group gives null, not an empty map, so callers must check for
            // it.
            return null;
        }
    }
    /**
     * Callback operating for all connections in group
     * @param group group
     * @param command command
     * @param callback callback
     */
    public void invokeGroupAllWithCallback(final String group, RequestCommand command, final GroupAllConnectionInvokeCallBack callback
            ,final long timeout, TimeUnit timeUnit)throws RemotingException {
        final List<Connection> connections;
        if (group == null) {
            throw new RemotingException("Null group");
        }
        if (command == null) {
            throw new RemotingException("Null command");
        }
        if (timeUnit == null) {
            throw new RemotingException("Null TimeUnit");
        }
        connections = connectionManager.getAll(group);
        if (connections != null && connections.size() > 0) {
            // Keyed by connection and shared with the future, which reports the map to the
            // callback.
            ConcurrentHashMap<Connection,ResponseCommand> resultMap=new ConcurrentHashMap<Connection,ResponseCommand>();
            final long timeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
            final GroupAllConnectionInvokerFuture invokerFuture=  new GroupAllConnectionInvokerFuture(commandFactory, resultMap,
                    callback, defaultExecutor, connections.size());
            invokerFuture.setCurrentInvokeId(command.getId());

            // Scheduled before any write, so the timeout counts from the start of the fan-out.
            // When it fires, every connection still without an entry has the future removed and a
            // timeout response put through the future, so each connection ends up with an entry.
            final Timeout timeProcessor = TimerHolder.getTimer().newTimeout(new TimerTask() {
            	// one shared timeout check for all connections of the group
                @Override
                public void run(Timeout timeout) throws Exception {
                    for (Connection conn : connections) {
                        if (!resultMap.containsKey(conn)) {
                                    conn.removeInvokeFuture(command.getId());
                                    invokerFuture.putResponse(conn,commandFactory.createTimeoutResponse(conn.getRemoteAddress()));
                        }
                    }
                }
            },timeoutInMillis,TimeUnit.MILLISECONDS);
            invokerFuture.addTimeout(timeProcessor);
            
            for(Connection conn:connections){
                // Closed or unwritable connections get an immediate communication-error answer, as
                // in the sync variant.
                if (conn.isFine() && conn.getChannel().isWritable()) {
                    invokeGroupAllFuture(conn,group, command, invokerFuture, (int)timeoutInMillis);
                } else {
                    invokerFuture.putResponse(conn,((MsgCommandFactory)commandFactory)
                            .createCommErrorResponse(command, conn.getRemoteAddress(),
                                    "Connection is closed"));
                }
            }
        }else{
            // With no connections, no timer or future is created. The callback, when present,
            // receives an empty HashMap on its executor if it has one, otherwise on the calling
            // thread.
            if (callback != null) {
                final Executor executor = callback.getExecutor();
                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(new HashMap<Connection,ResponseCommand>());
                        }
                    });
                } else {
                    callback.onResponse(new HashMap<Connection,ResponseCommand>());
                }
            }
        }
    }

    /**
     * Writes the shared command to one connection of a group-wide call. Unlike
     * invokeGroupWithFuture it adds no id-to-group mapping, because results are keyed by
     * connection. A failed write removes the future and stores a send-failed response for that
     * connection.
     */
    private void invokeGroupAllFuture(final Connection conn,final String group, final RequestCommand request,
                                      final GroupAllConnectionInvokerFuture groupInvokerFuture, int timeoutMillis) {
        conn.addInvokeFuture(groupInvokerFuture);
        try {
            conn.getChannel().writeAndFlush(request).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture f) throws Exception {
                    if (!f.isSuccess()) {
                        conn.removeInvokeFuture(request.getId());
                        groupInvokerFuture.putResponse(conn,(ResponseCommand) sendFailedResponse(conn,f.cause()));
                        logger.warn("Invoke send failed. The address is "
                                + RemotingUtil.parseRemoteAddress(conn.getChannel()), f.cause());
                    }
                }
            });
        } catch (Exception e) {
            conn.removeInvokeFuture(request.getId());
            if(groupInvokerFuture!=null){
                groupInvokerFuture.putResponse(conn,(ResponseCommand) sendFailedResponse(conn,e));
            }
            logger.warn("Exception caught when sending invocation. The address is "
                    + RemotingUtil.parseRemoteAddress(conn.getChannel()), e);
        }
    }

    /**
     * Sends one request per map entry, each to a connection chosen from its group, and reports all
     * results to groupInvokeCallback through one GroupInvokerFuture keyed by group name. Groups
     * with no connection or with an unusable one are answered right away, with a no-connection or
     * communication-error response. Only groups that got a connection enter group2Id and
     * groupConnectionMap, so the timer acts on those.
     */
    public void invokeMultiGroupsWithCallback(final Map<String,RequestCommand> groupObjects, final GroupInvokeCallback groupInvokeCallback
            ,final long timeout, final TimeUnit timeUnit) throws RemotingException {
        if(groupObjects==null||groupObjects.size()==0){
            throw new RemotingException("groupObject is empty");
        }
        if (groupInvokeCallback == null) {
            throw new RemotingException("Null GroupCallBackListener");
        }
        if (timeUnit == null) {
            throw new RemotingException("Null TimeUnit");
        }
        int size=groupObjects.size();
        final ConcurrentHashMap<String,ResponseCommand> resultMap = new ConcurrentHashMap<String,ResponseCommand>(size);
        //用于存放group和connection的对应
        final Map<String,Connection> groupConnectionMap=new ConcurrentHashMap<String,Connection>(size);
        // Maps each group to its request id; the timer uses it to remove the matching future and
        // id mapping from each connection.
        final Map<String,Integer> group2Id=new ConcurrentHashMap<String,Integer>(size);
        final GroupInvokerFuture groupInvokerFuture=new GroupInvokerFuture(commandFactory, resultMap,groupInvokeCallback
                , defaultExecutor, size);
        // When the timer fires, each group with a recorded id and no result yet has its
        // registration undone on its connection and receives a timeout response. A group with an
        // id but no recorded connection falls back to a no-connection response.
        Timeout timeProcessor = TimerHolder.getTimer().newTimeout(new TimerTask() {

            @Override
            public void run(Timeout timeout) throws Exception {
                for(Map.Entry<String,Integer> entry:group2Id.entrySet()){
                    final String group=entry.getKey();
                    final Integer id=entry.getValue();
                    if(!resultMap.containsKey(group)){
                        if(groupConnectionMap.containsKey(group)){
                            final Connection conn=groupConnectionMap.get(group);
                                        conn.removeInvokeFuture(id);
                                        conn.removeIdPoolKeyMapping(id);
                                        groupInvokerFuture.putResponse(group,commandFactory.createTimeoutResponse(conn.getRemoteAddress()));
                                    }
                        else{
                            groupInvokerFuture.putResponse(group, ((MsgCommandFactory)commandFactory).createNoConnectionResponse());
                        }
                    }

                }
            }
        },timeout,timeUnit);
        groupInvokerFuture.addTimeout(timeProcessor);

        for(Map.Entry<String,RequestCommand> entry:groupObjects.entrySet()){
            RequestCommand requestCommand=entry.getValue();
            String group=entry.getKey();
            final Connection conn = chooseConnection(requestCommand,group);
            if(conn!=null){
                // Both maps are filled before the send, so the timer can find this group even if
                // it fires while the loop is still running.
                group2Id.put(group,requestCommand.getId());
                groupConnectionMap.put(group,conn);
                if (conn.isFine() && conn.getChannel().isWritable()) {
                    invokeGroupWithFuture(conn,group, requestCommand, groupInvokerFuture, (int)timeUnit.convert(timeout, TimeUnit.MILLISECONDS));
                } else {
                    groupInvokerFuture.putResponse(group,((MsgCommandFactory)commandFactory)
                            .createCommErrorResponse(requestCommand, conn.getRemoteAddress(),
                                    "Connection is closed"));
                }
            }else{
                groupInvokerFuture.putResponse(group,((MsgCommandFactory)commandFactory).createNoConnectionResponse());
            }
        }
    }

    /**
     * Callers treat a null result as the group having no usable connection.
     */
    private Connection chooseConnection(RequestCommand request, String group) throws RemotingException {
        List<Connection> conns = connectionManager.getAll(group);
        return connectionSelector.select(request,group,conns);
    }



    /**
     * Overridable hook that builds the response stored when a write fails.
     */
    protected RemotingCommand sendFailedResponse(Connection conn, Throwable e) {
        return commandFactory.createSendFailedResponse(conn.getRemoteAddress(), e);
    }


    /**
     * Futures for single-connection calls made through BaseRemoting. This variant has no callback
     * and the next one carries the callback; both use defaultExecutor.
     */
    protected InvokeFuture createInvokeFuture(RemotingCommand request, InvokeContext invokeContext) {
        return new SingleInvokeFuture(commandFactory, request.getId(), null, defaultExecutor);
    }

    protected InvokeFuture createInvokeFuture(Connection conn, RemotingCommand request, InvokeContext invokeContext,
                                              InvokeCallback invokeCallback) {
        return new SingleInvokeFuture(commandFactory, request.getId(), invokeCallback, defaultExecutor);
    }


    protected RemotingCommand timeoutResponse(Connection conn){
        return commandFactory.createTimeoutResponse(conn.getRemoteAddress());
    }

    public void setDefaultExecutor(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }    

    /**
     * Replaces the strategy that chooseConnection uses for later calls.
     */
    public void setConnectionSelector(FilterConnectionSelectStrategy connectionSelector) {
        this.connectionSelector = connectionSelector;
    }
}
