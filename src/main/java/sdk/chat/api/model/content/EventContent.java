package sdk.chat.api.model.content;

import sdk.chat.api.request.ChatStateMessage.ChatStateEventType;
import sdk.chat.infra.model.chat.ChatState;

import org.json.JSONObject;

/**
 * The content of a pushed event: {"type":…,"chatState":…}. A type or state this side does not
 * know is null.
 */
public class EventContent {

    public final ChatStateEventType type;
    public final ChatState chatState;

    public EventContent(JSONObject json) {
        type = constant(ChatStateEventType.class, json.optString("type"));
        chatState = constant(ChatState.class, json.optString("chatState"));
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
