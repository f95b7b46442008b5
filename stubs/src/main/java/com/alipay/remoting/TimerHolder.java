package com.alipay.remoting;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remoting framework's timer holder: one shared wheel timer for call timeouts.
 */
public class TimerHolder {

    private static final Timer TIMER = new HashedWheelTimer(new NamedThreadFactory(
                                         "remoting-timer"), 10, TimeUnit.MILLISECONDS);

    public static Timer getTimer() {
        return TIMER;
    }
}
