/*
 * Client front end that builds the connection machinery around GroupRemoting and exposes
 * connection and group management. Setters supply the encoder, decoder, heartbeat trigger and
 * address parser. init() then builds the MessageConnectionFactory, a DefaultConnectionManager with
 * a ClientConnectionEventHandler, and a ReconnectManager, wiring them together and into
 * GroupRemoting. Calls must follow that order: setters before init, and init before
 * createConnection, group, close or processor-registration calls, which all use objects that init
 * builds. New connections join Constants.DEFAULT_GROUP, and addConnectionToGroup adds them to
 * further groups.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventListener;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.ConnectionManager;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.ReconnectManager;
import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.Url;
import com.alipay.remoting.codec.AbstractBatchDecoder;
import com.alipay.remoting.util.GlobalSwitch;

import io.netty.handler.codec.MessageToByteEncoder;

import java.util.concurrent.ExecutorService;

public class MessageClient extends GroupRemoting {

    private Class<? extends MessageToByteEncoder<RemotingCommand>>  encoderClass;
    private Class<? extends AbstractBatchDecoder>                   decoderClass;
    private RemotingAddressParser                                   addressParser;

    private GlobalSwitch                 globalSwitch                 = new GlobalSwitch();
    private MessageConnectionFactory messageConnectionFactory;
    private HeartbeatTrigger                                        trigger;
    /**
     * Separate from GroupRemoting's own field; init passes the same instance through
     * setConnectionManager, so both refer to one manager.
     */
    private ConnectionManager                                       connectionManager;
    private ReconnectManager                                        reconnectManager;
    /**
     * Own reference to the constructor's factory, used to build the connection factory and set on
     * each registered processor.
     */
    private CommandFactory commandFactory;

    /**
     * Created with the client, so event processors can be added before or after init; init hands
     * it to the event handler.
     */
    private ConnectionEventListener                                 eventListener                = new ConnectionEventListener();

    public MessageClient(CommandFactory commandFactory,FilterConnectionSelectStrategy connectionSelector) {
        super(commandFactory,connectionSelector);
        this.commandFactory = commandFactory;
        // Turns on a flag of the GlobalSwitch, which init later passes to the connection event
        // handler.
        globalSwitch.turnOn(0);
    }

    public void init(){
        // Reads encoderClass, decoderClass, commandFactory and trigger as they are at this moment,
        // so their setters must run before init.
        messageConnectionFactory =new MessageConnectionFactory(encoderClass,decoderClass,commandFactory,trigger);
        ClientConnectionEventHandler clientConnectionEventHandler = new ClientConnectionEventHandler(globalSwitch);
        connectionManager = new DefaultConnectionManager(
                messageConnectionFactory,
                addressParser,
                clientConnectionEventHandler);
        connectionManager.init();
        reconnectManager = new ReconnectManager(connectionManager);
        clientConnectionEventHandler.setReconnectManager(reconnectManager);
        clientConnectionEventHandler.setConnectionManager(connectionManager);
        clientConnectionEventHandler.setConnectionEventListener(eventListener);
        // Gives GroupRemoting the same manager and the connection factory's default executor, so
        // group calls and their futures work after init.
        setConnectionManager(connectionManager);
        setDefaultExecutor(messageConnectionFactory.getProcessorManager().getDefaultExecutor());
    }

    public Connection createConnection(String address,int connectionCount,int timeoutMillis) {
        Connection conn = null;
        Url url = addressParser.parse(address);

        try {
            url.setConnectTimeout(timeoutMillis);
            url.setConnNum(connectionCount);
            // Undoes an earlier addCancelUrl from closeConnection for this url before connecting.
            reconnectManager.removeCancelUrl(url);
            conn = connectionManager.getAndCreateIfAbsent(url);
            // Each connection made here joins Constants.DEFAULT_GROUP, both as a pool key on the
            // connection and in the manager.
            conn.addPoolKey(Constants.DEFAULT_GROUP);
            connectionManager.add(conn,Constants.DEFAULT_GROUP);
        } catch (Exception e) {
            // On failure a reconnect task is queued. The return value is null if
            // getAndCreateIfAbsent threw, but it is the connection if only the group steps failed.
            logger.warn("Connect to address: " + address + " failed , and reconnect", e);
            reconnectManager.addReconnectTask(url);
        }
        return conn;
    }

    public void addConnectionToGroup(String group,Connection conn){
    	// Marks both the connection and the manager, as createConnection does for the default
    	// group, so GroupRemoting's getAll(group) can include the connection.
    	conn.addPoolKey(group);
        connectionManager.add(conn,group);
    }

    public void closeConnection(String url) {
    	Url connUrl = addressParser.parse(url);
    	// The url is marked cancelled before the connection is removed and closed.
    	reconnectManager.addCancelUrl(connUrl);
    	
        Connection conn = connectionManager.get(url);
        if (conn != null) {
            connectionManager.remove(conn);
            conn.close();
        }
    }

    public boolean isConnected(String url) {
        // An unknown url counts as not connected.
        Connection conn = connectionManager.get(url);
        if (conn != null) {
            return conn.isFine();
        }
        return false;
    }

    // connection event

    public void addConnectionEventProcessor(ConnectionEventType type, ConnectionEventProcessor processor) {
        eventListener.addConnectionEventProcessor(type, processor);
    }

    public void addReconnectTask(String url){
        Url urlWrap=addressParser.parse(url);
        reconnectManager.addReconnectTask(urlWrap);
    }

    public void stop(){
        // Stops the reconnect manager before removing every connection.
        reconnectManager.stop();
        connectionManager.removeAll();
    }

    public void setEncoder(Class<? extends MessageToByteEncoder<RemotingCommand>> encoderClass) {
        this.encoderClass = encoderClass;
    }

    public void setDecoder(Class<? extends AbstractBatchDecoder> decoderClass) {
        this.decoderClass = decoderClass;
    }

    public void setTrigger(HeartbeatTrigger trigger) {
        this.trigger = trigger;
    }

    public void setAddressParser(RemotingAddressParser addressParser) {
        this.addressParser = addressParser;
    }

    public void registerProcessor(CommandCode commandCode,AbstractMessageRemotingProcessor<?> processor){
        // The processor gets this client's command factory before registration. init must have run
        // first, because messageConnectionFactory is created there.
        processor.setFactory(commandFactory);
        messageConnectionFactory.registerProcessor(commandCode,processor);
    }

    public void registerDefaultExecutor(ExecutorService executor){
        // Also becomes GroupRemoting's defaultExecutor, so futures created afterwards use it;
        // futures built earlier keep the executor they were given.
        messageConnectionFactory.registerDefaultExecutor(executor);
        setDefaultExecutor(executor);
    }
}
