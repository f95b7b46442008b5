/*
 * Each made-up response comes from one helper that sets only status and message, leaving the
 * response object null. The unchecked cast returns it as whatever type the caller asks for.
 */
package com.alipay.remoting.rpc;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.ResponseStatus;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;

import java.net.InetSocketAddress;

/**
 * Stand-in for the remoting framework's RPC command factory: the responses made up when no answer
 * comes, as RpcResponseCommands with their status.
 */
public class RpcCommandFactory implements CommandFactory {

    @SuppressWarnings("unchecked")
    private <T extends RemotingCommand> T response(ResponseStatus status, String errorMsg) {
        RpcResponseCommand response = new RpcResponseCommand();
        response.setResponseStatus(status);
        response.setErrorMsg(errorMsg);
        return (T) response;
    }

    @Override
    public <T extends RemotingCommand> T createTimeoutResponse(InetSocketAddress address) {
        return response(ResponseStatus.TIMEOUT, "No response from " + address + " in time");
    }

    @Override
    public <T extends RemotingCommand> T createSendFailedResponse(InetSocketAddress address,
                                                                  Throwable throwable) {
        return response(ResponseStatus.CLIENT_SEND_ERROR, "Send to " + address + " failed: "
                                                          + throwable);
    }

    @Override
    public <T extends RemotingCommand> T createConnectionClosedResponse(InetSocketAddress address,
                                                                        String message) {
        return response(ResponseStatus.CONNECTION_CLOSED, message + " " + address);
    }
}
