package com.evdedex.infra.utils;

import app.sdk.infra.log.Logger;

/**
 * Wraps a thread's uncaught-exception handler so the SDK's log records the crash before the
 * wrapped handler (if any) handles it.
 */
public final class ExceptionHandlerWrapper {

    private ExceptionHandlerWrapper() {
    }

    public static Thread.UncaughtExceptionHandler wrap(final Thread.UncaughtExceptionHandler handler) {
        return (thread, throwable) -> {
            Logger.INSTANCE.error("ExceptionHandlerWrapper", "Uncaught exception in thread " + thread.getName(), throwable);
            if (handler != null) {
                handler.uncaughtException(thread, throwable);
            }
        };
    }
}
