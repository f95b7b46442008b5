/*
 * Wraps a TR ConnectionResponse as a remoting command: on the server it is built from a
 * ConnectionResponse and serialized into the packet, while on the client it is built from decoded
 * header fields and its app response is deserialized with a custom serializer. The static
 * factories produce the ConnectionResponse values sent by the request processor, using result 0
 * for normal and 1 for error replies, which TrResponseProcessor maps to response statuses.
 * serialize and deserialize both delegate to the content methods with the command's invoke
 * context.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.tr.util.ExceptionUtils;
import com.alipay.remoting.util.ProtocolSwitch;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.ConnResponseSerialization;

import java.io.IOException;

/**
 * Tr Response Command 
 *
 */
public class TrResponseCommand extends TrCommand {
    private static final long         serialVersionUID = -9037621686070956950L;

    /**
     * One serializer instance is shared by every command for serializeContent.
     */
    private static ConnResponseSerialization respSerializer   = ConnResponseSerialization
                                                                  .getInstance();
    private ConnectionResponse        response;

    /**
     * Construct from TR connection response.
     * 
     */
    public TrResponseCommand(ConnectionResponse response) {
        // The long request id is narrowed to int, keeping only the low 32 bits, so 4294967297
        // becomes 1.
        super((int)response.getRequestId(), TrCommandCode.TR_RESPONSE);
        this.response = response;
    }
    
    //response from header content
    public TrResponseCommand(byte protocol, byte direction,
			CommandCode cmdCode, byte[] conBytes,
			String appClazzName, byte[] packet){
    	// Leaves response null; deserializeContent writes the app response into it, so it must be
    	// set before deserializing.
    	super(protocol, direction, cmdCode,
    			conBytes, appClazzName, packet);
    }

    public TrResponseCommand(int id, byte protocol, byte direction,
			CommandCode cmdCode, byte[] packet, String appClazzName){
    	super(id, protocol, direction, cmdCode,
    			packet, appClazzName);
    }
    
    /**
     * @return the response
     */
    public ConnectionResponse getResponse() {
        return response;
    }

    /**
     * @param response the response to set
     */
    public void setResponse(ConnectionResponse response) {
        this.response = response;
    }

    
    public static ConnectionResponse createNormalResponse(ConnectionRequest request,
                                                          String responseHost, Object responseObject) {
        ConnectionResponse response = ConnectionResponse.getResponse(request);
        response.setHost(responseHost);
        response.setAppResponse(responseObject);
        // Result 0 is what TrResponseProcessor maps to SUCCESS.
        response.setResult(0);
        return response;
    }

    public static ConnectionResponse createExceptionResponse(ConnectionRequest request,
                                                             String responseHost, StringBuilder errMsg,
                                                             Throwable t) {
        if (null != t) {
            // The detail is appended to the caller's builder, so the same builder passed in grows.
            errMsg.append(ExceptionUtils.createExceptionDetail(t));
        }
        ConnectionResponse response = ConnectionResponse.getResponse(request);
        response.setHost(responseHost);
        response.setErrorMsg(errMsg.toString());
        response.setResult(1);
        return response;
    }

    /**
     * Build an exception response from the request id alone, when no ConnectionRequest is at hand.
     *
     */
    public static ConnectionResponse createExceptionResponse(long requestId, String responseHost,
                                                             String errMsg) {
    	// Only id, host, error message and result are set; the serialize protocol keeps whatever
    	// ConnectionResponse defaults to.
    	ConnectionResponse response = new ConnectionResponse();
        response.setRequestId(requestId);
        response.setHost(responseHost);
        response.setErrorMsg(errMsg);
        response.setResult(1);
        return response;
    }

	public byte getSerializer() {
		// Unsupported for TR commands: they use neither of these.
		throw new UnsupportedOperationException();
	}

	public ProtocolSwitch getProtocolSwitch() {
		throw new UnsupportedOperationException();
	}
	
    @Override
    public void serialize() throws SerializationException {
        serializeContent(this.getInvokeContext());
    }

    public void deserialize() throws DeserializationException {
        deserializeContent(this.getInvokeContext());
    }
	
    public void serializeContent(InvokeContext invokeContext)
		            throws SerializationException {
        if (null != this.response) {
        	// The response's own protocol byte selects the serialization format for the packet.
        	byte protocol = response.getSerializeProtocol();
            // With a null response or serializer, the packet is left unchanged.
            if (null != respSerializer) {
                try {
                    setPacket(respSerializer.serialize(protocol, this.response));
                } catch (IOException e) {
                    throw new SerializationException(
                            "IOException occurred when serialize tr response", e);
                } catch (Exception e) {
                    throw new SerializationException(
                            "Exception occurred when serialize tr response", e);
                }
            }
        }
    }

    public void deserializeContent(InvokeContext invokeContext)
            throws DeserializationException {
    	String appClazzName = this.getAppClazzName();
        if (appClazzName != null) {
        	// If no custom serializer is registered for this class name, the app response is left
        	// untouched.
        	CustomSerialization<Object> custSerial = SerializationUtil.getCustom(appClazzName);
        	//custom serializer of the app class, not the response serializer
            if (null != custSerial) {
                try {
                	// The whole packet is read from offset 0 with the command's protocol byte.
                	Object appResponse = custSerial.deserialize(
                			this.getProtocol(), this.getPacket(), 0);
                	this.response.setAppResponse(appResponse);
                } catch (IOException e) {
                    throw new DeserializationException(
                            "IOException occurred when deserialize tr response", e);
                } catch (Exception e) {
                    throw new DeserializationException(
                            "Exception occurred when deserialize tr response", e);
                }
            }
        }
    }
}
