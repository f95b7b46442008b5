/*
 * Adapts the RPC client so that connections speaking the TR protocol get TR request commands
 * instead of the parent's commands. Both the overridden command hook and the one-way calls use one
 * builder, which checks the protocol attribute stored on the connection's channel; other protocols
 * fall back to the parent. A one-way send builds the TR command unserialized and sets its
 * direction. It then serializes the command while the invoke context is registered with
 * InvokeContextUtil, and passes it to the parent's connection-level one-way send.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.Connection;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.CodecException;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.RpcClientRemoting;
import com.alipay.remoting.rpc.tr.protocol.TrCommand;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;
import com.alipay.remoting.rpc.tr.protocol.TrRequestCommand;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.remoting.util.IDGenerator;
import com.taobao.remoting.impl.ConnectionRequest;

public class RpcClientAdaptorRemoting extends RpcClientRemoting {

    public RpcClientAdaptorRemoting(RemotingAddressParser addressParser, DefaultConnectionManager connectionManager) {
        super(addressParser, connectionManager);
    }


    public void oneway(final String addr, final Object request, final InvokeContext invokeContext) throws RemotingException {
        // The string form is parsed into a Url by the configured parser, and the Url overload does
        // the actual work.
        Url url = addressParser.parse(addr);
        oneway(url, request, invokeContext);
    }

    public void oneway(final Url url, final Object request, final InvokeContext invokeContext) throws RemotingException {
        final Connection conn = getConnectionAndSetConnTime(url, invokeContext);
        // Serialization is turned off here and done below, so it happens only after the direction
        // byte has been set. The -1 is only a timeout argument, which the non-TR branch forwards
        // to the parent.
        RemotingCommand command = innerToRemotingCommand(request, conn, invokeContext, -1, false);
        // Connections of other protocols take the parent's one-way path.
        if (!(command instanceof TrRequestCommand)) {
            super.oneway(url, request, invokeContext);
            return;
        }
        TrRequestCommand trCommand = (TrRequestCommand) command;
        // mark the request as one-way
        trCommand.getRequest().setDirection((byte) 1);
        try {
            // serialize invoke context into request command
            InvokeContextUtil.setInvokeContext(invokeContext);
            trCommand.serializeContent(invokeContext);
        } catch (SerializationException e) {
            // A serialization failure is rethrown as a CodecException, so callers only see
            // remoting exceptions.
            throw new CodecException("SerializationException occurred when serialize content of tr command!", e);
        } finally {
            InvokeContextUtil.clear();
        }
        // The invoke context is pre-processed only after serialization and before the command is
        // written to the connection.
        this.preProcessInvokeContext(invokeContext, trCommand, conn);
        super.oneway(conn, trCommand);
    }

    /**
     * Overrides the parent's command-building hook so its request paths get TR commands with
     * content already serialized.
     */
    @Override
    protected RemotingCommand toRemotingCommand(Object request, Connection conn,
                                                InvokeContext invokeContext, int timeoutMillis) throws CodecException {
        return innerToRemotingCommand(request, conn, invokeContext, timeoutMillis, true);
    }

    /**
     * 如果协议是TR协议，将使用TrRequestCommand进行包装
     *
     * @param serialize     是否需要序列化请求内容，
     */
    private RemotingCommand innerToRemotingCommand(Object request, Connection conn,
                                                   InvokeContext invokeContext, int timeoutMillis, boolean serialize) throws CodecException {
        // The protocol code is read from the connection channel's attribute, so the choice is made
        // per connection rather than per client.
        byte protocol = conn.getChannel().attr(Connection.PROTOCOL).get();
        if (TrProtocol.PROTOCOL_CODE == protocol) {
            ConnectionRequest connRequest = new ConnectionRequest(request, (byte) 4);
            // Each TR request gets a fresh id from IDGenerator.
            connRequest.setId(IDGenerator.nextId());
            TrCommand cmd = new TrRequestCommand(connRequest);
            cmd.setInvokeContext(invokeContext);
            if (serialize) {
                try {
                    InvokeContextUtil.setInvokeContext(invokeContext);
                    cmd.serializeContent(invokeContext);
                } catch (SerializationException e) {
                    throw new CodecException("SerializationException occurred when serialize content of tr command!", e);
                } finally {
                    InvokeContextUtil.clear();
                }
            }
            return cmd;
        } else {
            return super.toRemotingCommand(request, conn, invokeContext, timeoutMillis);
        }
    }
}
