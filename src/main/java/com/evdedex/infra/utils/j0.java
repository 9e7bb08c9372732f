package com.evdedex.infra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK thread: one background thread that runs the posted work in order.
 */
public final class j0 {
    private static final ExecutorService SDK_THREAD =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SdkThread"));

    private j0() {
    }

    public static void a(Runnable runnable) {
        SDK_THREAD.execute(runnable);
    }
}
