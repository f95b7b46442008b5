/*
 * Callback handed a map of responses keyed by connection, plus its executor.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.Connection;

import java.util.Map;
import java.util.concurrent.Executor;

public interface GroupAllConnectionInvokeCallBack {

    void onResponse(Map<Connection, ResponseCommand> responseCommandMap);

    Executor getExecutor();
}
