package sdk.chat.api.model.content;

import sdk.chat.api.request.ChatStateMessage.ChatStateEventType;
import sdk.chat.infra.model.chat.ChatState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a pushed event: {"type":…,"chatState":…} for a chat state, {"contentType":…,
 * "message":…} for a message (a rich content event's message is its "content"), {"status":…,
 * "sequenceList":[…]} for an accept status. A type or state this side does not know is null; a
 * message that is not text is kept as its JSON text, as are the quick replies a message offers.
 */
public class EventContent {

    public final ChatStateEventType type;
    public final ChatState chatState;
    public final String contentType;
    public final String message;
    public final String status;
    public final String quickReplies;
    public final List<Integer> sequenceList = new ArrayList<>();

    public EventContent(JSONObject json) {
        type = constant(ChatStateEventType.class, json.optString("type"));
        chatState = constant(ChatState.class, json.optString("chatState"));
        contentType = json.isNull("contentType") ? null : json.optString("contentType");
        Object body = type == ChatStateEventType.RichContentEvent ? json.opt("content") : json.opt("message");
        message = body == null || body == JSONObject.NULL ? null : body.toString();
        status = json.isNull("status") ? null : json.optString("status");
        quickReplies = json.optJSONObject("quickReplies") != null ? json.optJSONObject("quickReplies").toString() : null;
        JSONArray sequences = json.optJSONArray("sequenceList");
        for (int i = 0; sequences != null && i < sequences.length(); i++) {
            sequenceList.add(sequences.optInt(i));
        }
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
