package com.evdedex.infra.utils;

/**
 * The difference between this device's clock and the server's: local time minus server time.
 */
public final class ClockUtils {
    private static volatile long clockDiff;

    private ClockUtils() {
    }

    public static void setClockDiff(long diff) {
        clockDiff = diff;
    }

    static long getClockDiff() {
        return clockDiff;
    }
}
