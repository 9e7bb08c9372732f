package app.sdk.infra;

import app.analytics.AnalyticsService;

/**
 * SDK-wide switches set from the account's site settings.
 */
public class SdkSettings {
    private final AnalyticsService analyticsService;

    SdkSettings(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsService.setAnalyticsEnabled(enabled);
    }
}
