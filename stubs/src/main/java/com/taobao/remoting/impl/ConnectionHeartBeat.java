package com.taobao.remoting.impl;

import java.io.Serializable;

/**
 * Stand-in for the TR library's heartbeat: sent with the url of the connection it keeps alive.
 */
public class ConnectionHeartBeat implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String      url;

    public ConnectionHeartBeat(String url) {
        this.url = url;
    }
}
