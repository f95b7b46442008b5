/*
 * Sends a heartbeat over a tr connection each time the idle trigger fires, and tracks consecutive
 * misses in the channel's HEARTBEAT_COUNT attribute. Each beat wraps a ConnectionHeartBeat in a
 * ConnectionRequest and a TrRequestCommand, registers a DefaultInvokeFuture under a fresh id,
 * writes the command, and schedules a timer. If the future is still registered after one second,
 * the timer completes it with a timeout response. The future's callback resets the count to zero
 * on a successful reply and raises it otherwise. Once the count reaches maxCount, the next trigger
 * closes the connection instead of sending.
 */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.InvokeCallbackListener;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.ResponseStatus;
import com.alipay.remoting.TimerHolder;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.rpc.DefaultInvokeFuture;
import com.alipay.remoting.rpc.ResponseCommand;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.remoting.rpc.tr.protocol.TrRequestCommand;
import com.alipay.remoting.util.IDGenerator;
import com.alipay.remoting.util.RemotingUtil;
import com.taobao.remoting.impl.ConnectionHeartBeat;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.util.ConnectionUrl;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class TrHeartbeatHandler implements HeartbeatTrigger {

    private static final Logger logger = BoltLoggerFactory.getLogger("TrAdapterRemoting");

    /**
     * Number of consecutive misses that ends the connection: with 3, beats go out at counts 0, 1
     * and 2, and the trigger that sees count 3 closes the connection.
     */
    public static final Integer maxCount = new Integer(3);

    /**
     * How long the timer waits after sending before it completes the future with a timeout
     * response.
     */
    private static final long heartbeatTimeoutMillis = 1000;

    private CommandFactory commandFactory;

    public TrHeartbeatHandler(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    @Override
    public void heartbeatTriggered(ChannelHandlerContext ctx) throws Exception {
        Integer heartbeatTimes = ctx.channel().attr(Connection.HEARTBEAT_COUNT).get();
        final Connection conn = ctx.channel().attr(Connection.CONNECTION).get();
        // The count is read once here; callbacks from earlier beats may change the attribute
        // later, but this trigger acts on the value seen now.
        if (heartbeatTimes >= maxCount) {
            try {
                conn.close();
                logger
                    .error(
                        "Tr adapter heartbeat failed for {} times, close the connection from client side: {} ",
                        heartbeatTimes, RemotingUtil.parseRemoteAddress(ctx.channel()));
            } catch (Exception e) {
                logger.warn("Exception caught when closing connection in TrHeartbeatHandler.",
                    e);
            }

        } else {
            String originUrl = conn.getUrl().getOriginUrl();
            // The serialization protocol comes from the connection's original URL and is passed to
            // both the request and the future.
            final byte serializeProtocol = ConnectionUrl.getSerializeProtocol(originUrl);
            ConnectionHeartBeat heartbeat = new ConnectionHeartBeat(originUrl);
            final ConnectionRequest request = new ConnectionRequest(heartbeat, serializeProtocol);
            final TrRequestCommand trReq = new TrRequestCommand(request);
            // One id ties together the request, the future registered on the connection and the
            // timer's lookup below.
            final int id = IDGenerator.nextId();
            request.setId(id);
            final InvokeFuture future = new DefaultInvokeFuture(id,
                new InvokeCallbackListener() {

                    public void onResponse(InvokeFuture future) {
                        ResponseCommand response = null;
                        try {
                            // On the timeout path below, the response is stored before the
                            // callback runs, so a zero wait reads it rather than blocking.
                            response = (ResponseCommand) future.waitResponse(0);
                        } catch (InterruptedException e) {
                            logger.error("Tr hearbeat ack process error! Id=" + id
                                         + ", from " + RemotingUtil.parseRemoteAddress(ctx.channel()), e);
                            future.getInvokeCallback().onException(e);
                            return;
                        }
                        if(response instanceof RpcResponseCommand){
                            Object heartbeatResp = ((RpcResponseCommand)response).getResponseObject();
                            // A Byte or an Integer equal to 1 counts as an ack; for example
                            // Integer 0, a String or null marks the response ERROR.
                            if(heartbeatResp instanceof Byte && 1 == ((Byte)heartbeatResp).byteValue()){
                                response.setResponseStatus(ResponseStatus.SUCCESS);
                            }else if(heartbeatResp instanceof Integer && 1 == ((Integer)heartbeatResp).intValue()){
                                response.setResponseStatus(ResponseStatus.SUCCESS);
                            }else{
                                response.setResponseStatus(ResponseStatus.ERROR);
                            }
                        }
                        // A null response, or a response of another type whose status is not
                        // SUCCESS, is treated as a miss.
                        if (response != null
                            && response.getResponseStatus() == ResponseStatus.SUCCESS) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Tr heartbeat ack received! Id=" + response.getId()
                                             + ", from " + RemotingUtil.parseRemoteAddress(ctx.channel()));
                            }
                            //Reset the heartbeat count.
                            ctx.channel().attr(Connection.HEARTBEAT_COUNT)
                                .set(new Integer(0));
                        }else{
                            logger.warn("Tr heatbeat timeout! The address is "
                                    + RemotingUtil.parseRemoteAddress(ctx.channel()));
                            //Increase the heartbeat count.
                            Integer times = ctx.channel().attr(Connection.HEARTBEAT_COUNT).get();
                            // Reads the current attribute value rather than heartbeatTimes, so the
                            // increment builds on any change made since this beat was sent.
                            ctx.channel().attr(Connection.HEARTBEAT_COUNT).set(times + 1);
                        }
                    }

                    public String getRemoteAddress() {
                        return ctx.channel().remoteAddress().toString();
                    }
                    }, null, serializeProtocol, null);
                // The future is registered before the write, so it is present when the timer or a
                // reply looks up this id.
                conn.addInvokeFuture(future);
                if (logger.isDebugEnabled()) {
                    logger.debug("Send tr heartbeat, successive count: " + heartbeatTimes +
                                 ", Id=" + id + ", to " + RemotingUtil.parseRemoteAddress(ctx.channel()));
                }
                // Fills the packet bytes from the request; this must happen before the write so
                // the written command carries them.
                trReq.serialize();
                // A failed write is only logged; the count still changes only through the future,
                // which the timer completes as a timeout.
                ctx.writeAndFlush(trReq).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Send tr heartbeat done! url=" + conn.getUrl());
                            }
                        } else {
                            logger.error("Send tr heartbeat failed! url=" + conn.getUrl(),
                                future.cause());
                        }
                    }
                });
                TimerHolder.getTimer().newTimeout(new TimerTask() {

                    public void run(Timeout timeout) throws Exception {
                        // Removing the future claims it: if the id is no longer registered, this
                        // task does nothing and leaves the count alone.
                        InvokeFuture future = conn.removeInvokeFuture(id);
                        if (future != null) {
                            future
                                .putResponse(commandFactory.createTimeoutResponse(conn
                                    .getRemoteAddress()));
                            future.executeInvokeCallback();
                        }
                    }

                }, heartbeatTimeoutMillis, TimeUnit.MILLISECONDS);
            }
        }
}
