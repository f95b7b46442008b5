package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's invoke context, handed along with a call; the project
 * reads none of its entries.
 */
public class InvokeContext {
}
