package com.alipay.remoting.util;

import java.util.BitSet;

/**
 * Stand-in for the remoting framework's switches; switch 0 turns reconnection on.
 */
public class GlobalSwitch {

    private final BitSet switches = new BitSet();

    public synchronized void turnOn(int index) {
        switches.set(index);
    }

    public synchronized boolean isOn(int index) {
        return switches.get(index);
    }
}
