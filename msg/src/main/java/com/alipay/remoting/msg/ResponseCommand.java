/*
 * Marker type for responses, which MessageHandler routes to pending invoke futures.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.RemotingCommand;

public interface ResponseCommand extends RemotingCommand, Command {}
