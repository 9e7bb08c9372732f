package com.evdedex.infra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK thread: one background thread that runs the posted work in order.
 */
public final class SdkThread {
    private static final ExecutorService SDK_THREAD =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SdkThread"));

    private SdkThread() {
    }

    public static void post(Runnable runnable) {
        SDK_THREAD.execute(runnable);
    }
}
