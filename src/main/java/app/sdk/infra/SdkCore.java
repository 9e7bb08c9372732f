package app.sdk.infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.utils.LocalBroadcast;

import app.analytics.AnalyticsService;
import app.sdk.core.loggos.Loggos;

/**
 * The SDK's process-wide core. The analytics service, settings, Loggos client and analytics
 * tracker exist from class load, so they are never null; the application context is there once
 * init has run.
 */
public class SdkCore {
    public static final SdkCore instance = new SdkCore();

    private final AnalyticsService analyticsService = new AnalyticsService();
    private final SdkSettings sdkSettings = new SdkSettings(analyticsService);
    private final Loggos loggos = new Loggos();
    private final Analytics analytics = new Analytics(null);

    private volatile Context applicationContext;

    private SdkCore() {
    }

    /**
     * Keeps the application context of the given context.
     */
    public void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The SDK's FileProvider authority is this prefix followed by the host app's package name.
     */
    public static String getAuthorityPrefix() {
        return "sdk.fileprovider.";
    }

    /**
     * The host app's key: its package name.
     */
    public String getAppKey() {
        return applicationContext.getPackageName();
    }

    /**
     * Marks the SDK ready (SdkStatus.isReady) and announces it with a CONNECTION_CONNECTED local
     * broadcast.
     */
    public void startConnection() {
        SdkStatus.setReady(true);
        LocalBroadcast.sendBroadcast("CONNECTION_CONNECTED");
    }

    public void stopConnection() {
        SdkStatus.setReady(false);
    }

    public SdkSettings getSdkSettings() {
        return sdkSettings;
    }

    public AnalyticsService getAnalyticsService() {
        return analyticsService;
    }

    public Loggos getLoggos() {
        return loggos;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
