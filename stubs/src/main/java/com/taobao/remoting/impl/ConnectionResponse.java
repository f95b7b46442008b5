package com.taobao.remoting.impl;

import java.io.Serializable;

/**
 * Stand-in for the TR library's connection response: the request's id and serialize protocol, the
 * answering host, a result (0 success, 1 exception, 2 timeout), an error message and the
 * application's response object.
 */
public class ConnectionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private long              requestId;
    private byte              serializeProtocol;
    private String            host;
    private int               result;
    private String            errorMsg;
    private String            errorStack;
    private Object            appResponse;

    public static ConnectionResponse getResponse(ConnectionRequest request) {
        ConnectionResponse response = new ConnectionResponse();
        response.requestId = request.getId();
        response.serializeProtocol = request.getSerializeProtocol();
        return response;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public byte getSerializeProtocol() {
        return serializeProtocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** No caller sets a separate stack: the message carries the detail. */
    public String getErrorStack() {
        return errorStack;
    }

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }
}
