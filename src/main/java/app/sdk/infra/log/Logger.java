package app.sdk.infra.log;

import android.util.Log;

import app.errors.ErrorCode;

/**
 * The SDK's logger; every line goes to android.util.Log. Callers reach the single instance as
 * {@code Logger.INSTANCE}. A category is printed as "[NAME] " and an error code as "NAME: " in
 * front of the message.
 */
public class Logger {
    public static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void debug(String tag, LogCategory category, String message) {
        Log.d(tag, withCategory(category, message));
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void info(String tag, LogCategory category, String message) {
        Log.i(tag, withCategory(category, message));
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public void warn(String tag, ErrorCode code, String message) {
        Log.w(tag, withCode(code, message));
    }

    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void error(String tag, ErrorCode code, String message) {
        Log.e(tag, withCode(code, message));
    }

    public void error(String tag, ErrorCode code, String message, Throwable throwable) {
        Log.e(tag, withCode(code, message), throwable);
    }

    public void error(String tag, LogCategory category, String message, Throwable throwable) {
        Log.e(tag, withCategory(category, message), throwable);
    }

    /**
     * Hides personal data in a log line: every character of the value's text becomes '*', so only
     * its length shows. null gives "null".
     */
    public String mask(Object value) {
        if (value == null) {
            return "null";
        }
        String text = String.valueOf(value);
        StringBuilder masked = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * The value's text for a log line; null gives "null".
     */
    public String format(Object value) {
        return String.valueOf(value);
    }

    private static String withCategory(LogCategory category, String message) {
        return "[" + category.name() + "] " + message;
    }

    private static String withCode(ErrorCode code, String message) {
        return code.name() + ": " + message;
    }
}
