/*
 * Supplies the shared collaborators a connection needs: connector, network state, device info,
 * settings, clock-offset store and messaging controller. ConnectionTasks builds its workers from
 * these getters.
 */
package app.connection;

import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.NetworkState;
import sdk.chat.messaging.store.ClockOffsetStore;

public interface ConnectionServices {
    AccountsController getConnector();
    NetworkState getNetworkState();
    DeviceInfo getDeviceInfo();
    SettingsStore getPreferences();
    ClockOffsetStore getSessionStore();
    MessagingController getEventBus();
}
