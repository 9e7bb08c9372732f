/*
 * Builds the ms.SubscribeMessagingEvents socket request for one conversation and dialog, starting
 * from a sequence number. It wraps the reply as the whole JSON object rather than only its body.
 */
package sdk.chat.api.request;

import org.json.JSONObject;

/**
 * Subscribes to a dialog's events from a sequence on (ms.SubscribeMessagingEvents).
 */
public class SubscribeMessagingEventsMessage extends SocketMessage {

    private final String conversationId;
    private final String dialogId;
    private final Integer fromSeq;

    public SubscribeMessagingEventsMessage(String conversationId, String dialogId, Integer fromSeq) {
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.fromSeq = fromSeq;
    }

    @Override
    protected String getType() {
        return "ms.SubscribeMessagingEvents";
    }

    @Override
    protected JSONObject getBody() {
        // fromSeq is an Integer, so a null value drops fromSeq from the body, since object leaves
        // out null values. The same holds for a null conversationId or dialogId.
        return object("conversationId", conversationId, "dialogId", dialogId, "fromSeq", fromSeq);
    }

    /**
     * The whole reply, {"code":int,"body":{"subscriptionId":…}}; getBody returns all of it.
     */
    public static class SubscribeMessagingEventsResponse {

        public final int statusCode;
        private final JSONObject body;

        public SubscribeMessagingEventsResponse(JSONObject jsonObject) {
            statusCode = jsonObject.optInt("code");
            // body is the full reply, code included, not its "body" member.
            body = jsonObject;
        }

        public JSONObject getBody() {
            return body;
        }
    }
}
