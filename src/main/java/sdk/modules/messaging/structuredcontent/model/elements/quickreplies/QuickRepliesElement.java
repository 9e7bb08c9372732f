package sdk.modules.messaging.structuredcontent.model.elements.quickreplies;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sdk.modules.messaging.structuredcontent.model.elements.BaseElement;
import sdk.modules.messaging.structuredcontent.model.elements.buttons.ButtonElement;

/**
 * The replies an agent offers under a message: {"type":"quickReplies","itemsPerRow":n,
 * "replies":[button, …]}. Replies of another type than a button are left out; itemsPerRow is at
 * least 1.
 */
public class QuickRepliesElement {
    private final List<BaseElement> elements = new ArrayList<>();
    private final int itemsPerRow;

    public QuickRepliesElement(JSONObject json) {
        itemsPerRow = Math.max(1, json.optInt("itemsPerRow", 1));
        JSONArray replies = json.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length(); i++) {
            JSONObject reply = replies.optJSONObject(i);
            if (reply != null && "button".equals(reply.optString("type"))) {
                elements.add(new ButtonElement(reply));
            }
        }
    }

    public List<BaseElement> getElements() {
        return elements;
    }

    public int getItemsPerRow() {
        return itemsPerRow;
    }
}
