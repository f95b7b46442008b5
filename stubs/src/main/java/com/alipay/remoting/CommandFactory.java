package com.alipay.remoting;

import java.net.InetSocketAddress;

/**
 * Stand-in for the remoting framework's command factory: the responses the framework makes up
 * itself when no answer comes from the peer.
 */
public interface CommandFactory {

    <T extends RemotingCommand> T createTimeoutResponse(InetSocketAddress address);

    <T extends RemotingCommand> T createSendFailedResponse(InetSocketAddress address,
                                                           Throwable throwable);

    <T extends RemotingCommand> T createConnectionClosedResponse(InetSocketAddress address,
                                                                 String message);
}
