/*
 * Static shortcuts that pass each call on to Logger.INSTANCE. The one-letter names and the
 * spelled-out names reach the same debug, info and warn methods. Both error and logException go to
 * error with a throwable, which is null when none is given.
 */
package sdk.core.infra.log;

import app.sdk.infra.log.Logger;

/**
 * The screens' static spellings of the SDK's logger.
 */
public final class SdkLogger {

    /**
     * Private, so the class is used only through its static methods.
     */
    private SdkLogger() {
    }

    public static void d(String tag, String message) {
        Logger.INSTANCE.debug(tag, message);
    }

    public static void i(String tag, String message) {
        Logger.INSTANCE.info(tag, message);
    }

    public static void w(String tag, String message) {
        Logger.INSTANCE.warn(tag, message);
    }

    public static void debug(String tag, String message) {
        Logger.INSTANCE.debug(tag, message);
    }

    public static void info(String tag, String message) {
        Logger.INSTANCE.info(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.INSTANCE.warn(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.INSTANCE.error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Logger.INSTANCE.error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Logger.INSTANCE.error(tag, message, throwable);
    }

    /**
     * Joins subTag and message as "subTag: message", so debugTagged(tag, "Net", "up") logs "Net:
     * up" under tag.
     */
    public static void debugTagged(String tag, String subTag, String message) {
        Logger.INSTANCE.debug(tag, subTag + ": " + message);
    }

    public static void warnTagged(String tag, String subTag, String message, Throwable throwable) {
        Logger.INSTANCE.warn(tag, subTag + ": " + message, throwable);
    }
}
