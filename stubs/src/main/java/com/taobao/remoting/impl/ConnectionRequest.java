/*
 * The constructor sets only the app request and serialize protocol; id and direction start at 0, a
 * two-way call, until set.
 */
package com.taobao.remoting.impl;

import java.io.Serializable;

/**
 * Stand-in for the TR library's connection request: the id, serialize protocol and direction
 * (0 two-way, 1 one-way) of a call, and the application's request object.
 */
public class ConnectionRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private long              id;
    private byte              serializeProtocol;
    private byte              direction;
    private Object            appRequest;

    public ConnectionRequest(Object appRequest, byte serializeProtocol) {
        this.appRequest = appRequest;
        this.serializeProtocol = serializeProtocol;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public byte getSerializeProtocol() {
        return serializeProtocol;
    }

    public void setSerializeProtocol(byte serializeProtocol) {
        this.serializeProtocol = serializeProtocol;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public Object getAppRequest() {
        return appRequest;
    }

    public void setAppRequest(Object appRequest) {
        this.appRequest = appRequest;
    }
}
