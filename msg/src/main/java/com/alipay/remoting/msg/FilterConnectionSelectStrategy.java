/*
 * Extends the connection selection strategy with a select variant that also receives the request
 * command and a group name when picking one connection from a list.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionSelectStrategy;
import com.alipay.remoting.exception.RemotingException;

import java.util.List;

public interface FilterConnectionSelectStrategy extends ConnectionSelectStrategy {

    /**
     * Select a connect from a connection list.
     */
    Connection select(RequestCommand request, String group, List<Connection> connectionList)
            throws RemotingException;

}
