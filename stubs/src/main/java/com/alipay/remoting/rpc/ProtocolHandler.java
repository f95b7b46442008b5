package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.ProtocolManager;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.rpc.protocol.UserProcessor;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;

/**
 * Stand-in for the host's command dispatch: hands each decoded command to the command handler of
 * the channel's protocol, with a context that knows the user processors, and idle events to the
 * protocol's heartbeat trigger.
 */
@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelInboundHandlerAdapter {

    private final Map<String, UserProcessor<?>> userProcessors;

    public ProtocolHandler(Map<String, UserProcessor<?>> userProcessors) {
        this.userProcessors = userProcessors;
    }

    private Protocol protocol(ChannelHandlerContext ctx) {
        return ProtocolManager.getProtocol(ProtocolCode.fromBytes(ctx.channel()
            .attr(Connection.PROTOCOL).get()));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        protocol(ctx).getCommandHandler().handleCommand(new RemotingContext(ctx, userProcessors),
            msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            protocol(ctx).getHeartbeatTrigger().heartbeatTriggered(ctx);
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
