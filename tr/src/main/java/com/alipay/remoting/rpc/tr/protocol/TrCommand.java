package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.RemotingCommand;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

/**
 * The super class for tr remoting commands, both request commands and response commands extends this class.<br>
 * <p>Threadsafe depends on the user access mode, generally not.
 * 
 */
public abstract class TrCommand implements RemotingCommand {

    private static final long                   serialVersionUID  = -5272475132971620245L;

    protected static final CustomSerialization<Object> defaultSerialize = SerializationUtil
                                                                            .getDefaultSerialization();

    private int             id;
    private byte protocol;
    private byte             direction;
    private CommandCode     cmdCode;
    private byte[]          conBytes;
    private byte[]          packet;
    private String          appClazzName;
    private int             totalLength;
    private InvokeContext   invokeContext;

    /**
     * Construction with cmd code
     * @param cmdCode
     */
    public TrCommand(CommandCode cmdCode) {
        this.cmdCode = cmdCode;
    }

    /**
     * Construction with id and cmd code.
     * @param id
     * @param cmdCode
     */
    public TrCommand(int id, CommandCode cmdCode) {
        this(cmdCode);
        this.id = id;
    }

    /**
     * construct a request command
     * @param protocol protocol type
     * @param direction request or response
     * @param cmdCode command code
     * @param conBytes connection bytes
     * @param appClazzName class name of the application object
     * @param packet application packet bytes
     */
    public TrCommand(byte protocol, byte direction, CommandCode cmdCode,
                     byte[] conBytes, String appClazzName, byte[] packet) {
        this(cmdCode);
        this.protocol = protocol;
        this.direction = direction;
        this.conBytes = conBytes;
        this.appClazzName = appClazzName;
        this.packet = packet;
    }

    /**
     * Construction with id, cmd code and the object fields for
     * deserialization from the upper layer or serialization from the lower layer.
     * 
     * @param id
     * @param cmdCode
     * @param packet
     * @param appClazzName
     */
    public TrCommand(int id, byte protocol, byte direction, CommandCode cmdCode,
                     byte[] packet, String appClazzName) {
        this(id, cmdCode);
        this.protocol = protocol;
        this.direction = direction;
        this.packet = packet;
        this.appClazzName = appClazzName;
    }

    public byte[] getPacket() {
        return packet;
    }

    public void setPacket(byte[] packet) {
        this.packet = packet;
    }

    /**
     * @return the protocol
     */
    public byte getProtocol() {
        return this.protocol;
    }

    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    /**
     * @return the rpcDirection
     */
    public byte getDirection() {
        return this.direction;
    }

    /**
     * @param direction the rpcDirection to set
     */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    @Override
    public ProtocolCode getProtocolCode() {
        return ProtocolCode.fromBytes(TrProtocol.PROTOCOL_CODE);
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public CommandCode getCmdCode() {
        return this.cmdCode;
    }

    public void setCmdCode(CommandCode cmdCode) {
        this.cmdCode = cmdCode;
    }

    public String getAppClazzName() {
        return appClazzName;
    }

    public void setAppClazzName(String appClazzName) {
        this.appClazzName = appClazzName;
    }

    /**
     * @return the conBytes
     */
    public byte[] getConBytes() {
        return this.conBytes;
    }

    /**
     * @param conBytes the conBytes to set
     */
    public void setConBytes(byte[] conBytes) {
        this.conBytes = conBytes;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    /**
     * @param totalLength the totalLength to set
     */
    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    @Override
    public InvokeContext getInvokeContext() {
        return invokeContext;
    }

    /**
     * @param invokeContext the invokeContext to set
     */
    public void setInvokeContext(InvokeContext invokeContext) {
        this.invokeContext = invokeContext;
    }
}
