package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's connection selection strategy; the project's own strategy
 * adds the select method it calls.
 */
public interface ConnectionSelectStrategy {
}
