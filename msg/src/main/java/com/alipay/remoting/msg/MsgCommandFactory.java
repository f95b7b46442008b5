/*
 * Extends CommandFactory with builders for error responses; MessageHandler casts its factory to
 * this type to answer rejected or failed requests.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.RemotingCommand;

import java.net.InetSocketAddress;

public interface MsgCommandFactory extends CommandFactory {

	<T extends RemotingCommand> T createNoConnectionResponse();

	<T extends RemotingCommand> T createCommErrorResponse(RemotingCommand request,
			InetSocketAddress remoteAddress, String errorMessage);

	<T extends RemotingCommand> T createThreadPoolBusyResponse(RemotingCommand request);
}
