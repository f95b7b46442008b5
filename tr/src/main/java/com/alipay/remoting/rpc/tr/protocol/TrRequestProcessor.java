/*
 * Handles incoming TR requests on the server side: process picks an executor for each request, and
 * doProcess, run through ProcessTask, deserializes the request, passes it to the user processor
 * registered under its app class name and writes the result back. Heartbeat requests skip the user
 * processor lookup and run on the processor's own executor or the default one.
 * decodeTrRequestCommand writes an error response itself when deserialization fails, so its
 * callers just return on false. sendResponseIfNecessary and getResponseHost are static and need
 * only the remoting context.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.AbstractRemotingProcessor;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.util.RemotingUtil;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * Request Processor of TR Protocol
 *
 */
public class TrRequestProcessor extends AbstractRemotingProcessor<TrRequestCommand> {

    private static final Logger logger = BoltLoggerFactory.getLogger("TrAdapterRemoting");

    /**
     * Default constructor.
     */
    public TrRequestProcessor() {
    }

    /**
     * Constructor.
     *
     * @param executor this will be used for executing extracted business logic
     */
    public TrRequestProcessor(ExecutorService executor) {
        // The executor given here is preferred over the defaultExecutor passed to process whenever
        // the user processor supplies none.
        super(executor);
    }

    @Override
    public void process(RemotingContext ctx, TrRequestCommand msg, ExecutorService defaultExecutor) {
        // Executor precedence: the selector's choice, then the user processor's executor, then
        // this processor's executor, then defaultExecutor.
        Executor executor = null;
        // getAppClazzName must be non-null here because equals is called on it; heartbeat requests
        // skip the whole user processor branch below.
        if (!msg.getAppClazzName().equals("com.taobao.remoting.impl.ConnectionHeartBeat")) {
            UserProcessor<?> userProcessor = ctx.getUserProcessor(msg.getAppClazzName());
            if (userProcessor == null) {
                StringBuilder errMsg = new StringBuilder();
                errMsg.append("No user processor found for request: ").append(msg
                    .getAppClazzName());
                logger.error(errMsg.toString());
                // A reply is attempted only if the request decodes; when decoding fails,
                // decodeTrRequestCommand has already sent its own error response.
                if (decodeTrRequestCommand(ctx, msg)) {
                    sendResponseIfNecessary(ctx, msg.getRequest().getDirection(),
                        TrResponseCommand.createExceptionResponse(msg.getRequest(), getResponseHost(ctx), errMsg,
                            null));
                }
                // No task is scheduled for a request with no user processor.
                return;
            }

            // get the executor for biz invoke
            executor = userProcessor.getExecutor();

            // process the whole request in io thread
            if (userProcessor.processInIOThread()) {
                // Decoded here because the request runs inline; doProcess decodes the command
                // again before handling it.
                if (!decodeTrRequestCommand(ctx, msg)) {
                    return;
                }

                // Runs on the calling IO thread, so that thread is held until the handler returns.
                Runnable handleTask = new ProcessTask(ctx, msg);
                handleTask.run();
                return;
            }

            // 尝试根据请求，选择对应的线程池执行
            if (null == userProcessor.getExecutorSelector()) {
                // 不支持，使用默认的线程池执行
                executor = userProcessor.getExecutor();
            } else {
                // 支持，获取request header，根据request header选择线程池
                if (!decodeTrRequestCommand(ctx, msg)) {
                    return;
                }
                // A null header means the app request is not one of the recognised types; executor
                // then keeps the user processor's executor assigned above.
                Object requestHeader = getTrRequestHeader(msg);
                if (null != requestHeader) {
                    executor = userProcessor.getExecutorSelector().select(msg.getAppClazzName(),
                        requestHeader);
                } else {
                    logger.warn("get tr request header failed! msg{},clazzName{}", msg.getId(),
                        msg.getAppClazzName());
                }
            }
        }
        // Reached for heartbeats and for user processors that supply no executor.
        if (executor == null) {
            executor = getExecutor() == null ? defaultExecutor : getExecutor();
        }
        executor.execute(new ProcessTask(ctx, msg));
    }

    @Override
    public void doProcess(RemotingContext ctx, TrRequestCommand trReqCommand) throws Exception {
        // doProcess decodes on its own, so it works whichever path in process scheduled it.
        if (!decodeTrRequestCommand(ctx, trReqCommand)) {
            return;
        }

        ConnectionRequest request = trReqCommand.getRequest();
        Object appRequest = request.getAppRequest();
        try {
            // The user processor is looked up again by app class name; the processor found in
            // process is not passed along.
            UserProcessor processor = ctx.getUserProcessor(trReqCommand.getAppClazzName());
            // Async processors reply later through TrAsyncContext, so nothing is sent here; the
            // sync path sends the returned value as a normal response with result 0.
            if (processor instanceof AsyncUserProcessor) {
                processor.handleRequest(processor.preHandleRequest(ctx, appRequest),
                    new TrAsyncContext(ctx, request), appRequest);
            } else {
                Object appResponse = processor.handleRequest(processor.preHandleRequest(ctx,
                    appRequest), appRequest);
                sendResponseIfNecessary(ctx, request.getDirection(), TrResponseCommand.createNormalResponse(request,
                    getResponseHost(ctx), appResponse));
            }
        } catch (Throwable t) {
            // Any Throwable from preHandleRequest or handleRequest becomes an exception response
            // with result 1, carrying this message plus the exception detail.
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("Tr command process error! Id=").append(request.getId())
                .append(". The remote address is ")
                .append(RemotingUtil.parseRemoteAddress(ctx.getChannelContext().channel()))
                .append(".");
            logger.error(errMsg.toString(), t);
            sendResponseIfNecessary(ctx, request.getDirection(), TrResponseCommand.createExceptionResponse(request,
                getResponseHost(ctx), errMsg, t));
        }
    }

    /**
     * Send response back if necessary.
     * <p>
     * No response is sent when the request direction is 1 (oneway).
     */
    public static void sendResponseIfNecessary(final RemotingContext ctx, byte type,
                                               final ConnectionResponse response) {
        // Every direction value other than 1 gets a response.
        if (type == 1) {
            return;
        }

        TrResponseCommand trResp = new TrResponseCommand(response);
        // The id is read before serialize so the fallback response below can still be built when
        // serialize throws.
        int id = trResp.getId();
        try {
            trResp.serialize();
        } catch (Throwable t) {
            String errMsg = "Serialize TrResponseCommand failed when sendResponseIfNecessary in RpcRequestProcessor, id="
                            + id;
            logger.error(errMsg, t);
            // The replacement carries only the request id, host and message. It is not serialized
            // again in this method: the encoder serializes it.
            trResp.setResponse(TrResponseCommand.createExceptionResponse(id, getResponseHost(ctx), errMsg));
        }

        // The write completes asynchronously; the listener only logs a failure, using the request
        // id of the original response even if it was replaced.
        ctx.writeAndFlush(trResp).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    logger.error("Tr response send failed! id="
                                 + response.getRequestId()
                                 + ". The address is "
                                 + RemotingUtil.parseRemoteAddress(ctx.getChannelContext()
                                         .channel()), future.cause());
                }
            }
        });
    }

    /**
     * Get host of tr response.
     */
    public static String getResponseHost(RemotingContext ctx) {
        // The local address of the channel is reported as the responding host.
        return RemotingUtil.parseLocalAddress(ctx.getChannelContext().channel());
    }

    /**
     * Deserialize the request; on failure write an error response back if possible.
     *
     * @return whether deserialization succeeded
     */
    private boolean decodeTrRequestCommand(RemotingContext ctx, TrRequestCommand trReqCommand) {
        boolean flag = true;
        try {
            // Catching Throwable lets both exceptions and errors from deserialization turn into a
            // false return.
            trReqCommand.deserialize();
        } catch (Throwable t) {
            flag = false;
            StringBuilder errMsg = new StringBuilder("deserialize request failed!");
            ConnectionRequest request = trReqCommand.getRequest();
            // A null request means not even the connection request was decoded, so there is no
            // direction or request to answer with.
            if (null != request) {
                errMsg.append("Write response back.");
                logger.error(errMsg.toString(), t);
                sendResponseIfNecessary(ctx, request.getDirection(), TrResponseCommand.createExceptionResponse(
                    request, getResponseHost(ctx), errMsg, t));
            } else {
                errMsg.append("Can not write response back, for ConnectionRequest deserialize failed! ");
                logger.error(errMsg.toString(), t);
            }
        }
        return flag;
    }

    /**
     * 根据反射获取TR请求的服务名称
     * 支持hsf和sofa的版本信息
     *
     * @param cmd 请求信息
     * @return 服务信息
     */
    private Object getTrRequestHeader(TrRequestCommand cmd) {
        // Expects a command already decoded by decodeTrRequestCommand; process only calls this
        // after a successful decode.
        ConnectionRequest request = cmd.getRequest();
        Object appRequest = request.getAppRequest();
        String className = appRequest != null ? appRequest.getClass().getName() : null;
        Field sofaRequestServiceField = null;
        Field hsfRequestServiceField = null;
        try {
            // The lookup runs on every call; if the SOFA class is absent, the exception also skips
            // the HSF lookup and both fields stay null, while if only the HSF class is absent the
            // SOFA field stays usable.
            Class sofaRequestClass = Class.forName("com.alipay.sofa.rpc.core.request.RequestBase");
            sofaRequestServiceField = sofaRequestClass.getDeclaredField("targetServiceUniqueName");
            sofaRequestServiceField.setAccessible(true);
            Class hsfRequestClass = Class.forName("com.taobao.hsf.domain.HSFRequest");
            hsfRequestServiceField = hsfRequestClass.getDeclaredField("targetServiceUniqueName");
            hsfRequestServiceField.setAccessible(true);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(e.getMessage());
            }
        }

        // Matching is by exact class name, so any subclass not named here yields null.
        if (null != className) {
            if (sofaRequestServiceField != null
                && (className.equals("com.alipay.sofa.rpc.core.request.SofaRequest") || className
                    .equals("com.alipay.sofa.rpc.core.request.RequestBase"))) {
                // sofa请求
                try {
                    String service = (String) sofaRequestServiceField.get(appRequest);
                    // The header is a one-entry map under the key "service"; its value is null if
                    // the request field was never set.
                    return Collections.singletonMap("service", service);
                } catch (IllegalAccessException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage());
                    }
                    return null;
                }
            } else if (hsfRequestServiceField != null
                       && (className.equals("com.alipay.sofa.service.hsf.service.SofaHSFRequest") || className
                           .equals("com.taobao.hsf.domain.HSFRequest"))) {
                // hsf请求
                try {
                    String service = (String) hsfRequestServiceField.get(appRequest);
                    return Collections.singletonMap("service", service);
                } catch (IllegalAccessException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage());
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Process TrRequestCommand.
     *
     */
    class ProcessTask implements Runnable {

        /**
         * Captured at construction and read when the task runs on its executor.
         */
        RemotingContext ctx;
        TrRequestCommand trRequestCommand;

        public ProcessTask(RemotingContext ctx, TrRequestCommand trRequestCommand) {
            this.ctx = ctx;
            this.trRequestCommand = trRequestCommand;
        }

        @Override
        public void run() {
            try {
                // Everything is caught so a failure is logged with the request id and remote
                // address instead of propagating into the executor thread.
                TrRequestProcessor.this.doProcess(ctx, trRequestCommand);
            } catch (Throwable e) {
                String remotingAddress = RemotingUtil.parseRemoteAddress(ctx.getChannelContext()
                    .channel());
                logger.error("Exception caught when process tr request command, Id="
                             + trRequestCommand.getId() + "! Invoke source address is ["
                             + remotingAddress + "].", e);
            }
        }
    }
}
