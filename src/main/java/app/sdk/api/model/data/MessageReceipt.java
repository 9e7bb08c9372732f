package app.sdk.api.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivery and control data sent along with a message or a delivery status: a body and its
 * metadata.
 */
public class MessageReceipt {
    private final JSONObject body;
    private final JSONArray metadata;

    public MessageReceipt(JSONObject body, JSONArray metadata) {
        this.body = body;
        this.metadata = metadata;
    }

    public JSONObject getBody() {
        return body;
    }

    public JSONArray getMetadata() {
        return metadata;
    }
}
