/*
 * Wall-clock milliseconds behind one shared instance; DurationFormatter subtracts a start time
 * from it.
 */
package com.evdedex.infra.utils;

public class TimeProvider {
    public static final TimeProvider instance = new TimeProvider();

    private TimeProvider() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
