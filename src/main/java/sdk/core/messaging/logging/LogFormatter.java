package sdk.core.messaging.logging;

import android.content.Context;

import app.config.EnvironmentConfig;

/**
 * Writes the SDK's environment as one log line.
 */
public class LogFormatter {

    public static String format(Context context, String title, EnvironmentConfig environment) {
        return title + ": app " + context.getPackageName() + ", server host " + environment.getServerHost();
    }
}
