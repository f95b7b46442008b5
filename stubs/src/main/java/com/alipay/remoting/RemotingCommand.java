package com.alipay.remoting;

import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;

import java.io.Serializable;

/**
 * Stand-in for the remoting framework's command: what is written to and read from a channel.
 */
public interface RemotingCommand extends Serializable {

    ProtocolCode getProtocolCode();

    CommandCode getCmdCode();

    int getId();

    void setId(int id);

    InvokeContext getInvokeContext();

    int getTotalLength();

    void serialize() throws SerializationException;

    void deserialize() throws DeserializationException;

    void serializeContent(InvokeContext invokeContext) throws SerializationException;

    void deserializeContent(InvokeContext invokeContext) throws DeserializationException;
}
