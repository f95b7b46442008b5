/*
 * Bundles the tr encoder, decoder, heartbeat trigger and command handler behind the Protocol
 * interface, under code 0x0D, which TrCommand also reports as its protocol code.
 */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.CommandDecoder;
import com.alipay.remoting.CommandEncoder;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.CommandHandler;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.rpc.RpcCommandFactory;
import com.alipay.remoting.rpc.tr.TrCommandDecoder;
import com.alipay.remoting.rpc.tr.TrCommandEncoder;
import com.alipay.remoting.rpc.tr.TrCommandHandler;
import com.alipay.remoting.rpc.tr.TrHeartbeatHandler;

public class TrProtocol implements Protocol {

    /** protocol code **/
    public static final byte PROTOCOL_CODE = (byte) 0x0D;

    private TrCommandEncoder  encoder          = new TrCommandEncoder();
    private TrCommandDecoder  decoder          = new TrCommandDecoder();
    private TrHeartbeatHandler heartbeatHandler;
    private TrCommandHandler  commandHandler;
    /**
     * Field initializers run before the constructor body, so this factory already exists when the
     * heartbeat handler receives it and later builds its timeout responses from it.
     */
    private CommandFactory  commandFactory   = new RpcCommandFactory();

    /**
     * Default Constructor
     */
    public TrProtocol() {
        this.heartbeatHandler = new TrHeartbeatHandler(commandFactory);
        this.commandHandler = new TrCommandHandler();
    }

    @Override
    public CommandEncoder getEncoder() {
        return this.encoder;
    }

    @Override
    public CommandDecoder getDecoder() {
        return this.decoder;
    }

    @Override
    public HeartbeatTrigger getHeartbeatTrigger() {
        return this.heartbeatHandler;
    }

    @Override
    public CommandHandler getCommandHandler() {
        return this.commandHandler;
    }

    public CommandFactory getCommandFactory() {
        return this.commandFactory;
    }
}
