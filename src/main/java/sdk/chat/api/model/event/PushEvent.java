package sdk.chat.api.model.event;

import sdk.chat.api.model.content.EventContent;

import org.json.JSONObject;

/**
 * One event pushed on a dialog: {"dialogId","originatorId","eventId","sequence","serverTimestamp",
 * "content":{…}}. An event the server keeps no sequence for (a chat state) has sequence -1.
 */
public class PushEvent {

    public final String dialogId;
    public final String originatorId;
    public final String eventId;
    public final int sequence;
    public final long serverTimestamp;
    public final EventContent content;

    public PushEvent(JSONObject json) {
        dialogId = json.isNull("dialogId") ? null : json.optString("dialogId");
        originatorId = json.isNull("originatorId") ? null : json.optString("originatorId");
        eventId = json.isNull("eventId") ? null : json.optString("eventId");
        sequence = json.optInt("sequence", -1);
        serverTimestamp = json.optLong("serverTimestamp", System.currentTimeMillis());
        JSONObject contentJson = json.optJSONObject("content");
        content = new EventContent(contentJson != null ? contentJson : new JSONObject());
    }
}
