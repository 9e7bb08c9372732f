package app.connection;

import app.sdk.messaging.EventBus;
import app.sdk.messaging.controller.ClockOffsetStore;
import app.sdk.messaging.controller.Connector;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.NetworkState;
import app.sdk.messaging.model.Preferences;

/**
 * Supplies the shared collaborators that connection tasks are built from.
 */
public interface ConnectionServices {
    Connector getConnector();
    NetworkState getNetworkState();
    DeviceInfo getDeviceInfo();
    Preferences getPreferences();
    ClockOffsetStore getSessionStore();
    EventBus getEventBus();
}
