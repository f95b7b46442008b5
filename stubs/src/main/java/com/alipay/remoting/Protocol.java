package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's protocol: how its commands are encoded, decoded, handled
 * and kept alive.
 */
public interface Protocol {

    CommandEncoder getEncoder();

    CommandDecoder getDecoder();

    HeartbeatTrigger getHeartbeatTrigger();

    CommandHandler getCommandHandler();
}
