package com.evdedex.infra.utils;

/**
 * Turns a start time into the time elapsed since then, in milliseconds, as text.
 */
public class DurationFormatter {
    public static final DurationFormatter INSTANCE = new DurationFormatter();

    private DurationFormatter() {
    }

    public String format(long startTimeMillis) {
        return String.valueOf(TimeProvider.instance.currentTimeMillis() - startTimeMillis);
    }
}
