package app.sdk.messaging.network.tasks;

import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.NetworkState;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Gets the SDK configuration for this device.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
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
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
