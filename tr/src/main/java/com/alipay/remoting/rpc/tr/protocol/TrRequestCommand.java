/*
 * Carries a tr request in one of two forms. Outgoing commands hold a ConnectionRequest and turn it
 * into packet bytes on serialize. Incoming commands hold raw fields (protocol, direction,
 * connection bytes, app class name, packet) and rebuild the ConnectionRequest on deserialize.
 * Deserialization decodes the connection part with the default serialization, then decodes the
 * application object with the custom serialization registered for the header's class name and
 * checks the result against that name.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.util.ProtocolSwitch;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.ConnRequestSerialization;

import java.io.IOException;

/**
 * The request command for tr.
 * 
 */
public class TrRequestCommand extends TrCommand {

    /** For serialization */
    private static final long serialVersionUID = -9037621686070956950L;

    /**
     * Shared by all instances; serialization writes through it only when it is non-null.
     */
    private static ConnRequestSerialization reqSerializer = ConnRequestSerialization.getInstance();
    private ConnectionRequest request;

    private TrRequestCommand(){
        super(TrCommandCode.TR_REQUEST);

    }

    /**
     * construct a upstream request to tr adapter.
     */
    public TrRequestCommand(ConnectionRequest request){
        // The command id is copied from the request at construction; later changes to the
        // request's id are not reflected here.
        super((int) request.getId(), TrCommandCode.TR_REQUEST);
        this.request = request;
    }

    /**
     * The request command for tr.
     * 
     * @param protocol
     * @param direction
     * @param cmdCode
     * @param conBytes
     * @param appClazzName
     * @param packet
     */
    public TrRequestCommand(byte protocol, byte direction, CommandCode cmdCode,
                            byte[] conBytes, String appClazzName, byte[] packet) {
        super(protocol, direction, cmdCode, conBytes, appClazzName, packet);
    }

    /**
     * @param id
     * @param protocol
     * @param direction
     * @param cmdCommand
     * @param packet
     * @param appClazzName
     */
    public TrRequestCommand(int id, byte protocol, byte direction, CommandCode cmdCommand,
                            byte[] packet, String appClazzName) {
        super(id, protocol, direction, cmdCommand, packet, appClazzName);
    }

    /**
     * @return the request
     */
    public ConnectionRequest getRequest() {
        return request;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(ConnectionRequest request) {
        this.request = request;
    }

    /**
     * Rejects a null result, and a class-name mismatch, with IOException, which deserializeContent
     * wraps. Example: a header naming Order with a decoded Item throws, while a header of
     * java.lang.Byte passes with either type.
     */
    private void checkAppObject(Object appObject, String appClazzInHeader) throws IOException {
        if (null == appObject) {
            StringBuffer sb = new StringBuffer();
            sb.append("**********");
            sb.append("Got empty biz object after deserialization.");
            sb.append("Type of biz object in header is [").append(appClazzInHeader).append("].");
            throw new IOException(sb.toString());
        }
        String appObjectClazz = appObject.getClass().getName();
        // a java.lang.Byte header is accepted whatever type was deserialized
        if (!appClazzInHeader.equals(appObjectClazz) && !appClazzInHeader.equals("java.lang.Byte")) {
            StringBuffer sb = new StringBuffer();
            sb.append("**********");
            sb.append("app clazz in header is not in line with the one got from deserialization.");
            sb.append("Clazz got from deserialization [").append(appObjectClazz).append("],");
            sb.append("Clazz in heeader[").append(appClazzInHeader).append("],");
            sb.append("TCL=[").append(Thread.currentThread().getContextClassLoader()).append("].");
            throw new IOException(sb.toString());
        }
    }
    
    /**
     * Each call throws; neither the serializer byte nor a ProtocolSwitch is available on tr
     * request commands.
     */
    public byte getSerializer() {
        throw new UnsupportedOperationException();
    }

    public ProtocolSwitch getProtocolSwitch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void serialize() throws SerializationException {
        // Delegates with this command's own invoke context, which serializeContent does not read.
        serializeContent(this.getInvokeContext());
    }

    @Override
    public void deserialize() throws DeserializationException {
        deserializeContent(this.getInvokeContext());
    }

    @Override
    public void serializeContent(InvokeContext invokeContext) throws SerializationException {
        // With no request, or no serializer instance, the packet is left as it was and no error is
        // raised.
        if(null != this.request){
            byte protocol = this.request.getSerializeProtocol();
            if(null != reqSerializer){
               try{
                   setPacket(reqSerializer.serialize(protocol, this.request));
               }catch(IOException e){
                   throw new SerializationException(
                           "IOException occurred when serialize tr request", e);
               }catch(Exception e){
                throw new SerializationException(
                        "Exception occurred when serialize tr request", e);
               }
            }
        }
    }

    @Override
    public void deserializeContent(InvokeContext invokeContext) throws DeserializationException {
        try {
            // A command that already holds a request, such as one built for sending, is left as
            // is, so repeated calls have no further effect.
            if(this.getRequest() != null){
                return;
            }
            byte protocol = this.getProtocol();
            //deserialize connection
            ConnectionRequest request = (ConnectionRequest) defaultSerialize
                    .deserialize(protocol, this.getConBytes(), 0);
            // The direction copied here is what TrAsyncContext later passes to
            // sendResponseIfNecessary.
            request.setSerializeProtocol(protocol);
            request.setDirection(this.getDirection());
            this.setId((int) request.getId());
            // The request is attached before the app object is decoded, so if that step fails the
            // command still holds the request and another deserialize call returns early.
            this.setRequest(request);
            //deserialize application request object
            String appClazzName = this.getAppClazzName();
            // With no class name, or no custom serialization registered for it, the app request
            // stays unset and no error is raised.
            if (null != appClazzName) {
                CustomSerialization<Object> custSerial = SerializationUtil
                        .getCustom(appClazzName);
                if (null != custSerial) {
                    Object appRequest = custSerial
                            .deserialize(protocol, this.getPacket(), 0);
                    checkAppObject(appRequest, appClazzName);
                    request.setAppRequest(appRequest);
                }
            }
        } catch (IOException e) {
            throw new DeserializationException(
                    "IOException occurred when deserialize tr request", e);
        } catch (Exception e) {
            throw new DeserializationException(
                    "Exception occurred when deserialize tr request", e);
        }
    }
}
