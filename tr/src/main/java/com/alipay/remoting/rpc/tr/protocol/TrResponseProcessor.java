/*
 * Completes client-side TR calls: doProcess finds the pending InvokeFuture on the connection by
 * request id, deserializes the response under the caller's class loader and invoke context,
 * converts it into an RpcResponseCommand and hands it to the future. The future is removed from
 * the connection before use, and a response with no matching future is only logged.
 * convertResponseType maps TR result codes onto response statuses and carries the
 * already-deserialized app object instead of content bytes.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.AbstractRemotingProcessor;
import com.alipay.remoting.Connection;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.ResponseStatus;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.remoting.util.RemotingUtil;
import com.taobao.remoting.impl.ConnectionResponse;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * Response Processor of TR Protocol
 *
 */
public class TrResponseProcessor extends AbstractRemotingProcessor<RemotingCommand> {
    private static final Logger logger = BoltLoggerFactory.getLogger("TrAdapterRemoting");

    /**
     * Default constructor.
     */
    public TrResponseProcessor() {
    }

    /**
     * Constructor.
     *
     * @param executor this will be used for executing extracted business logic
     */
    public TrResponseProcessor(ExecutorService executor) {
        super(executor);
    }

    public void doProcess(RemotingContext ctx, RemotingCommand msg) {
    	TrResponseCommand trRespCommand = (TrResponseCommand) msg;
        ClassLoader oldClassLoader = null;
        // The connection is read from the channel attribute that holds pending invoke futures.
        Connection conn = ctx.getChannelContext().channel().attr(Connection.CONNECTION).get();
        int requestId = trRespCommand.getId();
        InvokeFuture future = conn.removeInvokeFuture(requestId);
        if (future != null) {
            // decode
            ConnectionResponse response = null;
            boolean deserializeSuccessFlag = true;
            try {
                // Swapping in the caller's class loader lets deserialization resolve classes
                // visible to the application that made the call.
                if (future.getAppClassLoader() != null) {
                    // Thread.currentThread().getContextClassLoader() may be null
                    oldClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(future.getAppClassLoader());
                }
                // The invoke context is published before deserialize so the deserializer can read
                // it; the finally block clears it again.
                InvokeContextUtil.setInvokeContext(future.getInvokeContext());
                trRespCommand.deserialize();
                deserializeSuccessFlag = true;
            } catch (Throwable t) {
                logger.error("deserialize response failed!", t);
                // A failed decode yields result 1 with the flag false, which convertResponseType
                // turns into CODEC_EXCEPTION.
                response = new ConnectionResponse();
                response.setRequestId(requestId);
                response.setErrorMsg("deserialize response failed!");
                response.setResult(1);
                response.setAppResponse(null);
                deserializeSuccessFlag = false;
            } finally {
                if (null != oldClassLoader) {
                    Thread.currentThread().setContextClassLoader(oldClassLoader);
                }
                InvokeContextUtil.clear();
            }
            
            // On success the response object inside the command, filled in by deserialize, is
            // used.
            if (response == null) {
            	response = trRespCommand.getResponse();
            }
            //switch to rpc remoting response
            int totalLen = trRespCommand.getTotalLength();
            RpcResponseCommand resp = convertResponseType(
            		response, totalLen, deserializeSuccessFlag);
            
            // The response is stored before the timeout is cancelled and the callback runs; a
            // callback exception is logged and does not escape.
            future.putResponse(resp);
            future.cancelTimeout();
            try {
                future.executeInvokeCallback();
            } catch (Exception e) {
                logger.error("Exception caught when executing tr invoke callback, id="
                             + requestId, e);
            }
        } else {
            logger.warn("Cannot find tr InvokeFuture, maybe already timeout, id="
                        + requestId
                        + ", from: "
                        + RemotingUtil.parseRemoteAddress(ctx.getChannelContext().channel()));
        }
    }
    
    /**
     * Convert a TR connection response into an rpc response command.
     */
    private RpcResponseCommand convertResponseType(
    		ConnectionResponse response, int totalLen, 
    		boolean deserializeSuccessFlag){
    	TrRpcResponseCommand rpcResp = new TrRpcResponseCommand();
    	// The id is narrowed from the response's long request id.
    	rpcResp.setId((int)response.getRequestId());
        rpcResp.setClazz(null);
        //ConnectionResponse not include ClazzName, so set it without reading request
        if (null != response.getAppResponse()) {
        	rpcResp.setResponseClass(response.getAppResponse().getClass().getName());
        }
        // A one-byte header with value 1 and null content mark a response whose object is already
        // decoded.
        rpcResp.setHeader(new byte[]{1});
        rpcResp.setContent(null);
        rpcResp.setResponseObject(response.getAppResponse());
        rpcResp.setTotalLength(totalLen);
        
        ResponseStatus responseStatus = null;
        switch (response.getResult()) {
            case 0:
                responseStatus = ResponseStatus.SUCCESS;
                break;
            case 1:
                // Result 1 is split: a local decode failure becomes CODEC_EXCEPTION, an error
                // reported by the server becomes SERVER_EXCEPTION.
                if (!deserializeSuccessFlag) {
                    responseStatus = ResponseStatus.CODEC_EXCEPTION;
                } else {
                    responseStatus = ResponseStatus.SERVER_EXCEPTION;
                }
                break;
            case 2:
                responseStatus = ResponseStatus.TIMEOUT;
                break;
            default:
                responseStatus = ResponseStatus.UNKNOWN;
                break;
        }
        
        rpcResp.setResponseStatus(responseStatus);
        // Message and stack are joined with a newline, and a null part appears as the text null.
        rpcResp.setErrorMsg(response.getErrorMsg() + "\n" + response.getErrorStack());
    	
    	return rpcResp;
    }
}
