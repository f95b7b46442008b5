/*
 * Supplies the default executor for tr processors by borrowing the one used by the protocol
 * registered under code 1, falling back to the base manager's executor.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandHandler;
import com.alipay.remoting.ProcessorManager;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;

import java.util.concurrent.ExecutorService;

public class TrProcessorManager extends ProcessorManager {

    @Override
    public ExecutorService getDefaultExecutor() {
        ExecutorService rpcDeafaultExecutor = null;
        // prefer the default executor of the rpc protocol (code 1)
        Protocol protocol = ProtocolManager.getProtocol(ProtocolCode
            .fromBytes(new byte[] { 1 }));
        if (null != protocol) {
            CommandHandler commanHandler = protocol.getCommandHandler();
            if (null != commanHandler) {
                rpcDeafaultExecutor = commanHandler.getDefaultExecutor();
            }
        }
        // Falls back when that protocol is not registered, has no command handler, or its handler
        // returns no executor.
        if (null != rpcDeafaultExecutor) {
            return rpcDeafaultExecutor;
        } else {
            return super.getDefaultExecutor();
        }
    }
}
