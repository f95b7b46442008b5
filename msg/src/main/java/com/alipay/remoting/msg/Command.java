/*
 * Contract for commands that encode and decode their own content.
 */
package com.alipay.remoting.msg;

public interface Command {

    void encodeContent()
            throws Exception;

    void decodeContent()
            throws Exception;

}
