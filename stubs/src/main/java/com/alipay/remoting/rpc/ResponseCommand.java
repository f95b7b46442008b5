package com.alipay.remoting.rpc;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.ResponseStatus;

/**
 * Stand-in for the remoting framework's RPC response: an id and a status. RPC commands are made
 * and read in memory only here (the project's wire protocol is TR), so serializing them is a no-op.
 */
public abstract class ResponseCommand implements RemotingCommand {

    private static final long serialVersionUID = 1L;

    /** The framework's own RPC protocol code. */
    public static final byte  RPC_PROTOCOL     = 1;

    private int               id;
    private ResponseStatus    responseStatus;
    private int               totalLength;

    @Override
    public ProtocolCode getProtocolCode() {
        return ProtocolCode.fromBytes(RPC_PROTOCOL);
    }

    @Override
    public CommandCode getCmdCode() {
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public InvokeContext getInvokeContext() {
        return null;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    @Override
    public void serialize() {
    }

    @Override
    public void deserialize() {
    }

    @Override
    public void serializeContent(InvokeContext invokeContext) {
    }

    @Override
    public void deserializeContent(InvokeContext invokeContext) {
    }
}
