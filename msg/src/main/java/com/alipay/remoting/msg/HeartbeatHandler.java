/*
 * Turns Netty idle-state events into heartbeats. Each IdleStateEvent reaching this sharable
 * handler is passed to the HeartbeatTrigger with the channel context.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.HeartbeatTrigger;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

@ChannelHandler.Sharable
public class HeartbeatHandler extends ChannelDuplexHandler {
    private HeartbeatTrigger trigger;

    public HeartbeatHandler(HeartbeatTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // send heartbeat
            trigger.heartbeatTriggered(ctx);
        } else {
            // Other user events continue down the pipeline.
            super.userEventTriggered(ctx, evt);
        }
    }
}
