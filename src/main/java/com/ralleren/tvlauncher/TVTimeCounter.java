package com.ralleren.tvlauncher;

import android.os.SystemClock;

/**
 * Says when a period has passed: check() is true on its first call, then once each time the period
 * has passed since it last said true.
 */
public class TVTimeCounter {
    private final long period;
    /**
     * -1 means "never said true". elapsedRealtime is never negative, so a real reading cannot be
     * mistaken for it.
     */
    private long last = -1;

    public TVTimeCounter(long period) {
        this.period = period;
    }

    public synchronized boolean check() {
        // Time since boot, including sleep, so changes to the wall clock do not shift the period.
        long now = SystemClock.elapsedRealtime();
        if ((last < 0) || (now - last >= period)) {
            last = now;
            return true;
        }
        return false;
    }
}
