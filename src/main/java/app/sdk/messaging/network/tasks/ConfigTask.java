/*
 * Fetches a configuration text for the task's brand from the domain stored under leCdnDomain,
 * saves it under android_configuration for the same brand, and then tells the listener the step
 * succeeded. The request runs with an empty list and reports back through an anonymous callback.
 * Only that callback calls the listener, once per outcome.
 */
package app.sdk.messaging.network.tasks;

import app.ams.connection.AmsConnectionAnalytics;
import app.sdk.infra.Callback;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.NetworkState;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;
import sdk.network.requests.ConfigurationRequest;

import java.util.Collections;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Gets the SDK's configuration for Android from the brand's leCdn domain (as CSDS stored it) and
 * keeps its text in the preferences for the brand. Without one the configuration kept before
 * stays; only an unverified certificate fails the step.
 */
public class ConfigTask extends BaseTask {
    private final SettingsStore preferences;
    private final DeviceInfo deviceInfo;
    private final NetworkState networkState;

    public ConfigTask(SettingsStore preferences, DeviceInfo deviceInfo, NetworkState networkState) {
        this.preferences = preferences;
        this.deviceInfo = deviceInfo;
        this.networkState = networkState;
    }

    @Override
    public String getTaskName() {
        return "ConfigTask";
    }

    @Override
    public void execute() {
        AmsConnectionAnalytics.startConfigurationFetcherTask();
        // With no stored domain, null is passed on to the request as it stands.
        String domain = preferences.getString("leCdnDomain", brandId, null);
        new ConfigurationRequest(domain, Collections.<String>emptyList(), new Callback<String, Exception>() {
            @Override
            public void onSuccess(String configuration) {
                // The end of the fetch is recorded only on this path, after the start was recorded
                // above.
                AmsConnectionAnalytics.endConfigurationFetcherTask();
                preferences.setString("android_configuration", brandId, configuration);
                listener.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(FailureType.INVALID_CERTIFICATE, FailureReason.INVALID_CERTIFICATE, e);
                } else {
                    // Any other error counts as success, so the step goes on and the text saved
                    // under android_configuration by an earlier fetch is left in place.
                    listener.onSuccess();
                }
            }
        }).execute();
    }
}
