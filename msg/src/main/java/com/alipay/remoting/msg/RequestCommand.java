package com.alipay.remoting.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.RemotingCommand;

/**
 * Request/Response mode protocol
 */
public interface RequestCommand extends RemotingCommand, Command {

	/** Returning the command code of request/response protocol */
	public CommandCode getCmdCode();
}
