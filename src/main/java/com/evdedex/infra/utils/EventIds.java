/*
 * Each call returns a random UUID in its 36-character text form.
 */
package com.evdedex.infra.utils;

import java.util.UUID;

/**
 * New event ids.
 */
public final class EventIds {

    private EventIds() {
    }

    public static String newEventId() {
        return UUID.randomUUID().toString();
    }
}
