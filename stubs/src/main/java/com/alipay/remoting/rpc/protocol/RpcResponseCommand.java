/*
 * Class name, clazz, header and content have setters only; just the response object and error
 * message are read back.
 */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.rpc.ResponseCommand;

/**
 * Stand-in for the remoting framework's RPC response command: the response object with its class
 * name and an error message.
 */
public class RpcResponseCommand extends ResponseCommand {

    private static final long serialVersionUID = 1L;

    private Object            responseObject;
    private String            responseClass;
    private String            errorMsg;
    private byte[]            clazz;
    private byte[]            header;
    private byte[]            content;

    public Object getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    public void setResponseClass(String responseClass) {
        this.responseClass = responseClass;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setClazz(byte[] clazz) {
        this.clazz = clazz;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
