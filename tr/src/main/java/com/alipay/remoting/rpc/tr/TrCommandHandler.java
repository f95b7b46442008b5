/*
 * Routes decoded TR commands to processors by command code. The constructor registers one
 * processor for requests and one for responses in a private TrProcessorManager. handleCommand
 * looks up the processor for each command's code and runs it with that manager's default executor,
 * which getDefaultExecutor also exposes.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandHandler;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.RemotingProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrCommandCode;
import com.alipay.remoting.rpc.tr.protocol.TrRequestProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrResponseProcessor;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Command handler of the TR protocol: hands each decoded command to the processor of its command
 * code, with the default executor of its processor manager.
 */
public class TrCommandHandler implements CommandHandler {

    private final TrProcessorManager processorManager = new TrProcessorManager();

    public TrCommandHandler() {
        processorManager.registerProcessor(TrCommandCode.TR_REQUEST, new TrRequestProcessor());
        processorManager.registerProcessor(TrCommandCode.TR_RESPONSE, new TrResponseProcessor());
    }

    @Override
    public void handleCommand(RemotingContext ctx, Object msg) throws Exception {
        // A decoder may hand over several commands at once as a List. Each element goes through
        // this same method, so nested lists are flattened as well.
        if (msg instanceof List) {
            for (Object command : (List<?>) msg) {
                handleCommand(ctx, command);
            }
        } else {
            // Any message that is neither a List nor a RemotingCommand fails this cast with a
            // ClassCastException.
            RemotingCommand command = (RemotingCommand) msg;
            @SuppressWarnings("unchecked")
            RemotingProcessor<RemotingCommand> processor = (RemotingProcessor<RemotingCommand>) processorManager
                .getProcessor(command.getCmdCode());
            // The same default executor is passed for every command code.
            processor.process(ctx, command, processorManager.getDefaultExecutor());
        }
    }

    @Override
    public ExecutorService getDefaultExecutor() {
        return processorManager.getDefaultExecutor();
    }
}
