package app.sdk.messaging.ams;

import android.text.TextUtils;

import app.ams.connection.UserProfile;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.model.UserStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The consumer of each brand: its id, kept in the settings per brand, the id it had before (kept
 * for a step-up), and its profile in the users store.
 */
public class ConsumerStore {
    private static final String CONSUMER_ID_KEY = "consumer_id_key";
    private static final String LAST_CONSUMER_ID_KEY = "last_consumer_id_key";
    private static final String APP_SCOPE = "appLevelPreferences";

    private UserStore users;
    private final Map<String, List<Runnable>> readyActions = new ConcurrentHashMap<>();

    /**
     * The users store the consumer profiles go to; set once, as the two stores refer to each other.
     */
    public void setUserStore(UserStore users) {
        this.users = users;
    }

    public String getConsumerId(String brandId) {
        return SettingsStore.getInstance().getString(CONSUMER_ID_KEY, brandId, null);
    }

    public String getLastConsumerId() {
        return SettingsStore.getInstance().getString(LAST_CONSUMER_ID_KEY, APP_SCOPE, null);
    }

    /**
     * The brand's consumer is now known. A different earlier consumer becomes the last consumer,
     * and the actions waiting for the consumer run.
     */
    public void setConsumerId(String brandId, String consumerId) {
        List<Runnable> actions;
        synchronized (this) {
            String current = getConsumerId(brandId);
            if (!TextUtils.isEmpty(current) && !current.equals(consumerId)) {
                SettingsStore.getInstance().setString(LAST_CONSUMER_ID_KEY, APP_SCOPE, current);
            }
            SettingsStore.getInstance().setString(CONSUMER_ID_KEY, brandId, consumerId);
            actions = readyActions.remove(brandId);
        }
        if (actions != null) {
            for (Runnable action : actions) {
                action.run();
            }
        }
    }

    public void saveUserProfile(UserProfile userProfile) {
        users.updateUser(userProfile);
    }

    /**
     * Runs the action now when the brand's consumer id is known, else when setConsumerId gives it.
     */
    public void whenConsumerReady(String brandId, Runnable action) {
        synchronized (this) {
            if (TextUtils.isEmpty(getConsumerId(brandId))) {
                readyActions.computeIfAbsent(brandId, key -> new ArrayList<>()).add(action);
                return;
            }
        }
        action.run();
    }
}
