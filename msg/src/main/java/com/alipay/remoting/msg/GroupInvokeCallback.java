/*
 * Callback handed a map of responses keyed by group string, plus its executor.
 */
package com.alipay.remoting.msg;

import java.util.Map;
import java.util.concurrent.Executor;

public interface GroupInvokeCallback {

    void onResponse(Map<String, ResponseCommand> responseCommandMap);

    Executor getExecutor();
}
