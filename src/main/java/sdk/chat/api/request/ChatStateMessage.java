/*
 * Builds one ms.PublishEvent message from whichever constructor was used: a chat-state event, an
 * accept-status event for a list of sequences, or a message event with content type, event id and
 * receipt. getBody nests the event fields inside an outer object that carries the dialog and
 * conversation ids, the event id and the receipt's metadata. Fields a constructor does not set
 * stay null and are passed to object as null. PublishEventResponse reads back the sequence the
 * server assigned to the event.
 */
package sdk.chat.api.request;

import app.sdk.api.model.data.MessageReceipt;
import sdk.chat.api.model.message.ContentType;
import sdk.chat.api.request.content.MessageContent;
import sdk.chat.infra.model.chat.ChatState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes one event on a dialog (ms.PublishEvent): a chat state, an accept status for
 * sequences, or a message.
 */
public class ChatStateMessage extends SocketMessage {

    /**
     * The constant's name is sent as the event's "type", so renaming a constant changes the value
     * on the wire; EventContent matches incoming types by the same names.
     */
    public enum ChatStateEventType {
        ContentEvent,
        ChatStateEvent,
        AcceptStatusEvent,
        RichContentEvent
    }

    private final String dialogId;
    private final String conversationId;
    private final ChatStateEventType type;
    private ChatState chatState;
    private String status;
    private int[] sequenceList;
    private MessageContent message;
    private ContentType contentType;
    private String eventId;
    private MessageReceipt receipt;

    public ChatStateMessage(String dialogId, String conversationId, ChatStateEventType type, ChatState chatState) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.chatState = chatState;
    }

    public ChatStateMessage(String dialogId, String conversationId, ChatStateEventType type, String status,
                            int[] sequenceList, MessageReceipt receipt) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.status = status;
        this.sequenceList = sequenceList;
        // The sequence array is kept as given and only read when getBody runs, so any change to it
        // before sending shows up in the message.
        this.receipt = receipt;
    }

    public ChatStateMessage(String dialogId, String conversationId, MessageContent message, ChatStateEventType type,
                            ContentType contentType, String eventId, MessageReceipt receipt) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.message = message;
        this.type = type;
        this.contentType = contentType;
        this.eventId = eventId;
        this.receipt = receipt;
    }

    @Override
    protected String getType() {
        return "ms.PublishEvent";
    }

    @Override
    protected JSONObject getBody() {
        // Sequences are copied into a JSONArray in their given order; a null list leaves
        // "sequenceList" null rather than an empty array.
        JSONArray sequences = null;
        if (sequenceList != null) {
            sequences = new JSONArray();
            for (int sequence : sequenceList) {
                sequences.put(sequence);
            }
        }
        JSONObject event = object(
                "type", type.name(),
                "chatState", chatState != null ? chatState.name() : null,
                "status", status,
                "sequenceList", sequences,
                "contentType", contentType != null ? contentType.getValue() : null,
                "message", message != null ? message.getMessage() : null);
        // Metadata is included only when a receipt was given, so the chat-state constructor, which
        // sets no receipt, never carries any; eventId likewise comes only from the message
        // constructor.
        return object(
                "dialogId", dialogId,
                "conversationId", conversationId,
                "eventId", eventId,
                "event", event,
                "metadata", receipt != null ? receipt.getMetadata() : null);
    }

    /**
     * The reply to a publish: {"body":{"sequence":int}}, the sequence the server gave the event.
     */
    public static class PublishEventResponse {

        private final Body body;

        public PublishEventResponse(JSONObject jsonObject) throws JSONException {
            // Throws JSONException when body or sequence is missing, so a reply without a sequence
            // cannot be built.
            body = new Body(jsonObject.getJSONObject("body").getInt("sequence"));
        }

        public Body getBody() {
            return body;
        }

        public static class Body {
            public final int sequence;

            Body(int sequence) {
                this.sequence = sequence;
            }
        }
    }
}
