/*
 * Extends the base connection event handler so that, when a channel goes inactive, the connection
 * attached to that channel is removed from the connection manager by its URL unique key before
 * base handling runs.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventHandler;
import com.alipay.remoting.util.GlobalSwitch;

import io.netty.channel.ChannelHandlerContext;

public class ClientConnectionEventHandler extends ConnectionEventHandler {
    public ClientConnectionEventHandler(GlobalSwitch globalSwitch) {
        super(globalSwitch);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        Connection conn = ctx.channel().attr(Connection.CONNECTION).get();
        if (conn != null) {
            this.getConnectionManager().remove(conn.getUrl().getUniqueKey());
        }
        super.channelInactive(ctx);
    }
}
