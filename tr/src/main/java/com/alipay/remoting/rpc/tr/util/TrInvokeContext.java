/*
 * Extends InvokeContext only with a constant key for a custom-serializer entry.
 */
package com.alipay.remoting.rpc.tr.util;

import com.alipay.remoting.InvokeContext;

public class TrInvokeContext extends InvokeContext {

    public static final String TR_CUSTOM_SERIALIZER = "bolt.tr.invoke.custom.serializer";

}
