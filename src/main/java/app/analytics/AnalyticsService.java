package app.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evdedex.infra.utils.DeviceUtils;
import com.evdedex.infra.utils.PackageUtils;
import com.evdedex.infra.utils.TimeProvider;

import app.sdk.infra.SdkCore;
import app.sdk.infra.log.Logger;
import app.sdk.core.loggos.LoggosRequest;
import app.sdk.infra.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.collections.ArraysKt;

import org.json.JSONObject;

/**
 * Buffers events and sends them to Loggos with device and user properties. Apart from the queue,
 * no field is synchronized.
 */
public class AnalyticsService {
    private static final String TAG = "AnalyticsService";
    private static final int ANALYTICS_BUNDLE_SIZE = 10;   // how many adjacent user analytics events/actions to hold before send

    /* Application context. */
    private Context context;
    /* The brand id of the current account. */
    private String brandId;
    /* The app id of the current host app. */
    private String brandAppId = "";
    /* The user properties collected internally. */
    private HashMap<String, Object> userProperties = new HashMap<>();
    /* The session id sent to Loggos. */
    private String sessionId = "";
    /* Queue to hold all user-triggered analytics events until ANALYTICS_BUNDLE_SIZE has been hit. */
    private LinkedBlockingQueue<AnalyticsEvent> eventQueue = new LinkedBlockingQueue<>();
    /* Flag to keep track of whether SDK analytics is enabled or not. */
    private boolean analyticsEnabled = true;
    /* Flag to keep track of whether analytics data is currently being sent. */
    private boolean sending;
    /* Number of times we've retried to send analytics to Loggos. */
    private int retryCount;
    
    /**
     * Gets the host app ID to be used as part of the analytics send. If it isn't set,
     * this method will try to assign the value.
     * @return the host app ID
     */
    private String getBrandAppId() {
        // A null brandId throws here; setUserProperties catches it.
        if (brandAppId.isEmpty() && brandId.length() > 0) {
            Logger.INSTANCE.debug(TAG, "getBrandAppId: Missing appId, trying to get it from shared preference.");
            // The lookup is per brand. An empty result stays empty and is tried again on the next
            // call.
            brandAppId = SettingsStore.getInstance().getStringValue("APP_ID_PREFERENCE_KEY", brandId, "");
        }
        
        return brandAppId;
    }

    /**
     * Creates a session ID if it doesn't exist with every app start/load. If it exists,
     * this method returns the same ID for every call.
     * @return the session ID
     */
    private String getOrCreateSessionId() {
        // One id per service instance; it only changes if the object is recreated.
        if (sessionId.isEmpty()) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * For the retry mechanism, this method initializes Loggos using the <b>loggos</b> value stored
     * in shared preferences. If it is empty, we cannot perform a loggos refresh and send will not be attempted.
     * @param clearAll flag to indicate if all events should be cleared after a successful send
     */
    private void initLoggosAndRetry(boolean clearAll) {
        // A retry needs a stored domain. Without one, nothing is sent and the queue is kept.
        String service = SettingsStore.getInstance().getStringValue("loggos", brandId, null);
        if (!TextUtils.isEmpty(service)) {
            SdkCore.instance.getLoggos().initialize(service, brandId, new ArrayList<>());
            // Counted before sending, so onError allows at most 4 retries in a row.
            retryCount++;
            sendAnalyticsDataToLoggos(clearAll);
        } else {
            Logger.INSTANCE.debug(TAG, "initLoggosAndRetry: Loggos domain not found. Cannot send analytics report.");
        }
    }
    /**
     * Simple method to check given SdkFunctions for a flush event (triggers an immediate send).
     * @param event the event to check
     * @return true if the event triggers an immediate send
     */
    private boolean isFlushEvent(Object event) {
        // Identity comparison works because enum constants are singletons. ActionEvent values
        // never flush.
        return event == SdkFunction.LOGOUT
                || event == SdkFunction.HANDLE_PUSH;
    }

    /**
     * Initializes the analytics service.
     * @param applicationContext the App Context.
     */
    public void initialize(Context applicationContext, String brandId, String appId) {
        context = applicationContext;
        this.brandId = brandId;
        brandAppId = appId;
        // Properties are captured here. A later setBrandId does not change accountID in them until
        // they are cleared and rebuilt.
        setUserProperties();
    }

    /**
     * Core method for caching events and processing Loggos send.
     * @param event analytics event to try to send to Loggos
     */
    public void logUserEvent(AnalyticsEvent event) {
        try {
            // A null event, or one logged while analytics is disabled, is dropped rather than
            // queued.
            if (!analyticsEnabled || event == null) {
                Logger.INSTANCE.debug(TAG, "logUserEvent: Analytics is disabled. Do not log event.");
                return;
            }

            if (brandId == null) {
                Logger.INSTANCE.debug(TAG, "logUserEvent: We don't have brandId yet. Use empty");
                // Events logged before a brand is known carry an empty accountID.
                brandId = "";
            }

            // The timestamp and account go ahead of the caller's properties.
            EventProperty[] userEventPropList = {new EventProperty("event_time", TimeProvider.instance.currentTimeMillis()),
                                                new EventProperty("accountID", brandId)};
            userEventPropList = ArraysKt.plus(userEventPropList, event.getEventProperties());

            Logger.INSTANCE.debug(TAG, "logUserEvent: Adding user event " + event.getEventName() + " into the list.");
            // ArraysKt.plus builds a new array, so the caller's array is not kept.
            eventQueue.add(new AnalyticsEvent(event.getEventName(), Arrays.copyOf(userEventPropList, userEventPropList.length)));

            Logger.INSTANCE.debug(TAG, "logUserEvent: Total events cached: " + eventQueue.size());

            // Sends at 10 queued events, or at once on LOGOUT or HANDLE_PUSH. A failed send leaves
            // the queue to keep growing.
            if (eventQueue.size() >= ANALYTICS_BUNDLE_SIZE || this.isFlushEvent(event.getEventName())) {
                sendAnalyticsDataToLoggos(false);
            }
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, "logUserEvent: Failed to log user event: ", e);
        }
    }

    /**
     * Attempts to map the individual user properties required by Loggos.
     */
    private void setUserProperties() {
        try {
            userProperties.put("hostAppName", getBrandAppId());
            userProperties.put("hostAppVersion", PackageUtils.getAppVersion(context));
            userProperties.put("sdkVersion", "5.10.0");
            userProperties.put("accountID", brandId);
            userProperties.put("deviceApi", Build.VERSION.SDK_INT);
            userProperties.put("language", Locale.getDefault().toString());
            userProperties.put("region", Locale.getDefault().getCountry());
            userProperties.put("geoip.timezone", TimeZone.getDefault().getID());
            userProperties.put("deviceFamily", Build.MANUFACTURER);
            userProperties.put("deviceModel", Build.MODEL);
            userProperties.put("deviceOS", DeviceUtils.INSTANCE.getOsName());
            userProperties.put("deviceOSVersion", Build.VERSION.RELEASE);
            userProperties.put("sessionId", getOrCreateSessionId());
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, "setUserProperties: Exception while mapping user properties.", e);
        }
    }

    /**
     * This method is called by {@link AnalyticsService#logUserEvent(AnalyticsEvent)} when
     * initiating a send to loggos. It also handles the logic for retrying a send in the event that
     * Loggos is not initialized. Events are only considered 'sent'
     * once a valid response is returned.
     * @param clearAll flag to indicate whether all events should be cleared upon a success or just 10.
     */
    public void sendAnalyticsDataToLoggos(final boolean clearAll) {
        // Rebuilds the properties that a clearAll success emptied.
        if (userProperties.isEmpty()) {
            setUserProperties();
        }

        // The sending flag allows only one request at a time. Calls made meanwhile return at once,
        // and their events wait for the next trigger.
        if (analyticsEnabled && !sending && (!userProperties.isEmpty() || !eventQueue.isEmpty())) {
            sending = true;
            // The live queue is passed, not a copy.
            SdkCore.instance.getLoggos().send(userProperties, eventQueue, new LoggosRequest.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Logger.INSTANCE.info(TAG, "sendAnalyticsDataToLoggos: onSuccess: Uploaded report to Loggos for session: " + sessionId);
                    sending = false;
                    retryCount = 0;
                    // clearAll drops the properties as well; they are rebuilt on the next send.
                    if (clearAll) {
                        userProperties.clear();
                        eventQueue.clear();
                    } else {
                        // Removes up to 10 of the oldest events. With 14 queued, 4 remain for the
                        // next send.
                        int limit = ANALYTICS_BUNDLE_SIZE;
                        while (eventQueue.size() > 0 && limit > 0) {
                            eventQueue.poll();
                            limit--;
                        }
                    }
                }

                @Override
                public void onError(List<? extends JSONObject> list, Throwable error) {
                    Logger.INSTANCE.error(TAG, "sendAnalyticsDataToLoggos: onError: Failed to upload report", error);
                    sending = false;
                    // Only this exact, case-sensitive message triggers a retry, up to 4 in a row.
                    // A null message or any other error resets the count.
                    if (Objects.equals(error != null ? error.getMessage() : null, "Loggos is not initialized.") && retryCount < 4) {
                        initLoggosAndRetry(clearAll);
                    } else {
                        retryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Sets the instance of context with which to get preferences, etc.
     * @param appContext the application context; ignored if null
     */
    public void setContext(Context appContext) {
        if (appContext != null) {
            this.context = appContext;
        }
    }

    /**
     * Sets the brand Id
     * @param newBrandId the brand id; ignored if null or empty
     */
    public void setBrandId(String newBrandId) {
        if (newBrandId != null && newBrandId.length() > 0) {
            this.brandId = newBrandId;
        }
    }

    /**
     * Enables or disables analytics.
     * @param isEnabled true to enable analytics, false to disable
     */
    public void setAnalyticsEnabled(boolean isEnabled) {
        // Disabling stops both queuing and sending, but keeps events already queued.
        this.analyticsEnabled = isEnabled;
    }

}
