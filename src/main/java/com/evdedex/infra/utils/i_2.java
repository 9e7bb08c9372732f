package com.evdedex.infra.utils;

/**
 * Server time to local time, with the clock difference ClockUtils holds.
 */
public final class i_2 {

    private i_2() {
    }

    public static long a(long serverTime) {
        return serverTime + ClockUtils.getClockDiff();
    }
}
