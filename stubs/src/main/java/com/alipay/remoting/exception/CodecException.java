package com.alipay.remoting.exception;

/**
 * Stand-in for the remoting framework's exception for a command that cannot be encoded or decoded.
 */
public class CodecException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
