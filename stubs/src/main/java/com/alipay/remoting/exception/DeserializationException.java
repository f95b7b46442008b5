package com.alipay.remoting.exception;

/**
 * Stand-in for the remoting framework's exception for content that cannot be deserialized.
 */
public class DeserializationException extends CodecException {

    private static final long serialVersionUID = 1L;

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
