/*
 * Parses one batch's events, in order, into PushEvent objects. A missing body or events array
 * throws JSONException out of the constructor, while a missing field inside an event falls back to
 * PushEvent's defaults.
 */
package sdk.chat.api.model.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events of one ms.MessagingEventNotification: {"body":{"events":[…]}}.
 */
public class PushEventBatch {

    private final List<PushEvent> events = new ArrayList<>();

    public PushEventBatch(JSONObject jsonObject) throws JSONException {
        JSONArray array = jsonObject.getJSONObject("body").getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            events.add(new PushEvent(array.getJSONObject(i)));
        }
    }

    public List<PushEvent> getEvents() {
        return events;
    }
}
