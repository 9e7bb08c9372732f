package sdk.chat.api.model.event;

import sdk.chat.api.model.content.EventContent;

import org.json.JSONObject;

/**
 * One event pushed on a dialog: {"dialogId","originatorId","content":{…}}.
 */
public class PushEvent {

    public final String dialogId;
    public final String originatorId;
    public final EventContent content;

    public PushEvent(JSONObject json) {
        dialogId = json.isNull("dialogId") ? null : json.optString("dialogId");
        originatorId = json.isNull("originatorId") ? null : json.optString("originatorId");
        JSONObject contentJson = json.optJSONObject("content");
        content = new EventContent(contentJson != null ? contentJson : new JSONObject());
    }
}
