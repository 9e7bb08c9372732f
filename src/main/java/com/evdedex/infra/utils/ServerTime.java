package com.evdedex.infra.utils;

/**
 * Server time to local time, with the clock difference ClockUtils holds.
 */
public final class ServerTime {

    private ServerTime() {
    }

    public static long toLocalTime(long serverTime) {
        return serverTime + ClockUtils.getClockDiff();
    }
}
