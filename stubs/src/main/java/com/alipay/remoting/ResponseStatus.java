package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's response status.
 */
public enum ResponseStatus {
    SUCCESS, ERROR, SERVER_EXCEPTION, UNKNOWN, TIMEOUT, CLIENT_SEND_ERROR, CODEC_EXCEPTION,
    CONNECTION_CLOSED
}
