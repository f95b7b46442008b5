/*
 * Holds one InvokeContext per thread so code on that thread can reach it without passing it along;
 * get returns null until set runs there.
 */
package com.alipay.remoting.rpc.tr.util;

import com.alipay.remoting.InvokeContext;

public class InvokeContextUtil {

   private static final ThreadLocal<InvokeContext> INVOKE_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

   public static InvokeContext getInvokeContext(){
       return INVOKE_CONTEXT_THREAD_LOCAL.get();
   }

    public static void setInvokeContext(InvokeContext invokeContext){
         INVOKE_CONTEXT_THREAD_LOCAL.set(invokeContext);
    }

    public static void clear(){
       INVOKE_CONTEXT_THREAD_LOCAL.remove();
    }
}
