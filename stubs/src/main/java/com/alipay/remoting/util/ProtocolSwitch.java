package com.alipay.remoting.util;

/**
 * Stand-in for the remoting framework's protocol switch; a type only here.
 */
public class ProtocolSwitch {
}
