package com.alipay.remoting.msg;

import com.alipay.remoting.AbstractRemotingProcessor;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.RemotingCommand;

/**
 * Processor registered with MessageServer or MessageClient by command code. Registration hands it
 * the command factory, so that subclasses can build their responses.
 */
public abstract class AbstractMessageRemotingProcessor<T extends RemotingCommand> extends
                                                                                 AbstractRemotingProcessor<T> {

    private CommandFactory factory;

    public CommandFactory getFactory() {
        return factory;
    }

    public void setFactory(CommandFactory factory) {
        this.factory = factory;
    }
}
