package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's url: where to connect, how many connections, how long to
 * wait, and which protocol to speak. Its unique key ip:port names the connection pool.
 */
public class Url {

    private final String originUrl;
    private final String ip;
    private final int    port;
    private int          connectTimeout = 1000;
    private int          connNum        = 1;
    private byte         protocol       = 1;

    public Url(String ip, int port) {
        this(ip + ":" + port, ip, port);
    }

    public Url(String originUrl, String ip, int port) {
        this.originUrl = originUrl;
        this.ip = ip;
        this.port = port;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUniqueKey() {
        return ip + ":" + port;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnNum() {
        return connNum;
    }

    public void setConnNum(int connNum) {
        this.connNum = connNum;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return originUrl;
    }
}
