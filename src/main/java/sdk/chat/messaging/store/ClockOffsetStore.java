package sdk.chat.messaging.store;

import app.sdk.infra.log.Logger;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.FailureReason;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-brand session state: the clock difference to the server, the conversations subscription
 * and the time of the last update.
 */
public class ClockOffsetStore {

    private final Map<String, Long> clockDiffs = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private final Map<String, Boolean> subscriptionsActive = new ConcurrentHashMap<>();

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
     * True once the brand's conversations subscription is active.
     */
    public boolean isSynchronized(String brandId) {
        return Boolean.TRUE.equals(subscriptionsActive.get(brandId));
    }

    public void reportFailure(String brandId, FailureReason reason, Throwable error) {
        Logger.INSTANCE.warn("ClockOffsetStore", "Session failure for brand " + brandId + ": " + reason, error);
    }
}
