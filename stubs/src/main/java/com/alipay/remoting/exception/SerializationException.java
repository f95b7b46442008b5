package com.alipay.remoting.exception;

/**
 * Stand-in for the remoting framework's exception for content that cannot be serialized.
 */
public class SerializationException extends CodecException {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
