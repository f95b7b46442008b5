package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.rpc.protocol.RpcResponseCommand;

/**
 * The rpc response that TrResponseProcessor converts a TR connection response into.
 */
public class TrRpcResponseCommand extends RpcResponseCommand {

    private static final long serialVersionUID = 1L;
}
