/*
 * Turns the queued analytics events and the user properties into one JSON report and hands it to a
 * LoggosRequest to post. initialize must run with a non-empty domain first; until then, send fails
 * through the callback. Event properties and user properties go through the same value conversion,
 * so both get the same handling of null, enum and other objects.
 */
package app.sdk.core.loggos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsEvent;
import app.analytics.EventProperty;

/**
 * Sends the queued analytics events, with the user properties, to the account's "loggos" domain.
 * One report holds at most the 10 oldest events, the number AnalyticsService removes after a
 * successful send; the queue itself is left to the caller.
 */
public class Loggos {
    private static final int MAX_EVENTS_PER_REPORT = 10;

    private String domain;
    private String brandId;
    private List<String> headers;

    public void initialize(String domain, String brandId, List<String> headers) {
        this.domain = domain;
        this.brandId = brandId;
        this.headers = headers;
    }

    /**
     * Reports every failure, "Loggos is not initialized." while no domain is set, through the
     * callback and never throws.
     */
    public void send(HashMap<String, Object> userProperties, Queue<AnalyticsEvent> eventQueue,
                     LoggosRequest.ResponseCallback callback) {
        // Declared outside the try so that the catch can hand back whatever events were converted
        // before a failure.
        List<JSONObject> events = new ArrayList<>();
        try {
            for (AnalyticsEvent event : eventQueue) {
                // Example: with 25 queued events, the first 10 that the queue's iterator yields
                // are converted and the loop stops. Nothing is removed from the queue here.
                if (events.size() == MAX_EVENTS_PER_REPORT) {
                    break;
                }
                events.add(toJson(event));
            }
            // Checked after the conversion, so the callback still receives the events that would
            // have been sent.
            if (TextUtils.isEmpty(domain)) {
                callback.onError(events, new Exception("Loggos is not initialized."));
                return;
            }
            JSONObject report = new JSONObject();
            report.put("userProperties", toJson(userProperties));
            report.put("events", new JSONArray(events));
            new LoggosRequest(domain, brandId, headers, report, events, callback).execute();
        } catch (Exception e) {
            callback.onError(events, e);
        }
    }

    private static JSONObject toJson(AnalyticsEvent event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventName", event.getEventKey());
        for (EventProperty property : event.getEventProperties()) {
            json.put(property.getPropertyName(), toJsonValue(property.getPropertyValue()));
        }
        return json;
    }

    private static JSONObject toJson(Map<String, Object> properties) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            json.put(property.getKey(), toJsonValue(property.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        // JSONObject.put drops a key whose value is null, so JSONObject.NULL keeps the property in
        // the report as an explicit null.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        // Enum values, such as auth or push types, are sent by their constant name rather than by
        // toString.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
