package com.evdedex.infra.utils;

import java.util.UUID;

/**
 * New event ids.
 */
public final class n0 {

    private n0() {
    }

    public static String a() {
        return UUID.randomUUID().toString();
    }
}
