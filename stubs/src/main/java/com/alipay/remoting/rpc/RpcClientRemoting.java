package com.alipay.remoting.rpc;

import com.alipay.remoting.BaseRemoting;
import com.alipay.remoting.Connection;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.ResponseStatus;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.CodecException;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;

/**
 * Stand-in for the remoting framework's RPC client remoting: calls an address with a request
 * object. Turning the object into a command is left to subclasses; the framework's own RPC
 * protocol is no part of this project.
 */
public class RpcClientRemoting extends BaseRemoting {

    protected RemotingAddressParser        addressParser;
    protected DefaultConnectionManager connectionManager;

    public RpcClientRemoting(RemotingAddressParser addressParser,
                             DefaultConnectionManager connectionManager) {
        super(new RpcCommandFactory());
        this.addressParser = addressParser;
        this.connectionManager = connectionManager;
    }

    /**
     * Calls the address and returns the response object; a response whose status is not SUCCESS
     * becomes a RemotingException with the status and error message.
     */
    public Object invokeSync(String address, Object request, InvokeContext invokeContext,
                             int timeoutMillis) throws RemotingException, InterruptedException {
        Connection conn = getConnectionAndSetConnTime(addressParser.parse(address), invokeContext);
        RemotingCommand command = toRemotingCommand(request, conn, invokeContext, timeoutMillis);
        preProcessInvokeContext(invokeContext, command, conn);
        RpcResponseCommand response = (RpcResponseCommand) invokeSync(conn, command, timeoutMillis);
        if (response.getResponseStatus() != ResponseStatus.SUCCESS) {
            throw new RemotingException(response.getResponseStatus() + ": "
                                        + response.getErrorMsg());
        }
        return response.getResponseObject();
    }

    /** Sends the request over the url's connection without waiting for an answer. */
    public void oneway(Url url, Object request, InvokeContext invokeContext)
                                                                            throws RemotingException {
        Connection conn = getConnectionAndSetConnTime(url, invokeContext);
        RemotingCommand command = toRemotingCommand(request, conn, invokeContext, -1);
        preProcessInvokeContext(invokeContext, command, conn);
        oneway(conn, command);
    }

    /** The url's connection, made first when there is none; the context records nothing here. */
    protected Connection getConnectionAndSetConnTime(Url url, InvokeContext invokeContext)
                                                                                          throws RemotingException {
        return connectionManager.getAndCreateIfAbsent(url);
    }

    /** The stand-in's invoke context keeps no entries, so there is nothing to record. */
    protected void preProcessInvokeContext(InvokeContext invokeContext, RemotingCommand cmd,
                                           Connection connection) {
    }

    protected RemotingCommand toRemotingCommand(Object request, Connection conn,
                                                InvokeContext invokeContext, int timeoutMillis)
                                                                                               throws CodecException {
        throw new CodecException("Protocol " + conn.getChannel().attr(Connection.PROTOCOL).get()
                                 + " is not supported: only TR (13) is served here");
    }

    @Override
    protected InvokeFuture createInvokeFuture(RemotingCommand request, InvokeContext invokeContext) {
        return createInvokeFuture(null, request, invokeContext, null);
    }

    @Override
    protected InvokeFuture createInvokeFuture(Connection conn, RemotingCommand request,
                                              InvokeContext invokeContext,
                                              InvokeCallback invokeCallback) {
        return new DefaultInvokeFuture(request.getId(), null, invokeCallback, request
            .getProtocolCode().getFirstByte(), commandFactory, invokeContext);
    }
}
