package sdk.chat.messaging.store;

import app.ams.connection.AmsConnection;
import app.sdk.infra.log.Logger;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.MessagingController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-brand session state: the brand's connection (the AmsConnection it owns, one a brand), the
 * clock difference to the server, the conversations subscription and the time of the last update.
 */
public class ClockOffsetStore {

    private final MessagingController controller;
    private final Map<String, AmsConnection> connections = new ConcurrentHashMap<>();
    private final Map<String, Long> clockDiffs = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private final Map<String, Boolean> subscriptionsActive = new ConcurrentHashMap<>();

    public ClockOffsetStore(MessagingController controller) {
        this.controller = controller;
    }

    /**
     * Connects the brand: its connection, made on first use (which starts it), or the one it has.
     */
    public synchronized AmsConnection connect(String brandId) {
        AmsConnection connection = connections.get(brandId);
        if (connection == null) {
            connection = new AmsConnection(controller, brandId);
            connections.put(brandId, connection);
        } else {
            connection.startConnecting(false);
        }
        return connection;
    }

    /**
     * The brand's connection, or null before it was connected.
     */
    public AmsConnection getConnection(String brandId) {
        return connections.get(brandId);
    }

    public boolean isSocketReady(String brandId) {
        AmsConnection connection = connections.get(brandId);
        return connection != null && connection.isSocketReady();
    }

    public boolean isAmsConnected(String brandId) {
        AmsConnection connection = connections.get(brandId);
        return connection != null && connection.isConnected();
    }

    /**
     * Open but not ready yet: connecting, or setting its session up.
     */
    public boolean isConnecting(String brandId) {
        AmsConnection connection = connections.get(brandId);
        return connection != null && connection.isConnectionOpen() && !connection.isSocketReady();
    }

    /**
     * The device's network is back, or gone: every connection hears it.
     */
    public void networkAvailable() {
        for (AmsConnection connection : connections.values()) {
            connection.networkAvailable();
        }
    }

    public void networkLost() {
        for (AmsConnection connection : connections.values()) {
            connection.networkLost();
        }
    }

    /**
     * Forgets the brand's session: its next subscription starts from the beginning.
     */
    public void clear(String brandId) {
        clockDiffs.remove(brandId);
        subscriptionIds.remove(brandId);
        subscriptionsActive.remove(brandId);
        SettingsStore.getInstance().setLong("KEY_PREF_LAST_UPDATE_TIME", brandId, 0);
    }

    /**
     * When the brand was last updated, as AmsConnection saves it; 0 if never.
     */
    public long getLastUpdate(String brandId) {
        return SettingsStore.getInstance().getLong("KEY_PREF_LAST_UPDATE_TIME", brandId, 0);
    }

    /**
     * Local minus server time, as the last clock request measured it; 0 before one did.
     */
    public long getSyncTime(String brandId) {
        Long diff = clockDiffs.get(brandId);
        return diff != null ? diff : 0;
    }

    public void saveClockDiff(String brandId, long clockDiff) {
        clockDiffs.put(brandId, clockDiff);
    }

    public void setSubscriptionId(String brandId, String subscriptionId) {
        subscriptionIds.put(brandId, subscriptionId);
    }

    public void setSubscriptionActive(String brandId, boolean active) {
        subscriptionsActive.put(brandId, active);
    }

    /**
     * True while the brand's connection is up to date: its session is set up on an open socket.
     */
    public boolean isSynchronized(String brandId) {
        AmsConnection connection = connections.get(brandId);
        return connection != null && connection.isUpdated();
    }

    public void reportFailure(String brandId, FailureReason reason, Throwable error) {
        Logger.INSTANCE.warn("ClockOffsetStore", "Session failure for brand " + brandId + ": " + reason, error);
    }
}
