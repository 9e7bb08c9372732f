/*
 * Each constructor fills one conversationField array, which getBody sends alongside the
 * conversation id. Four constructors add a single field object; the list constructor adds one per
 * ConversationField, each tagged with the same field name. The constructors call name() on
 * ttrType, state or status, so a null enum throws NullPointerException at construction.
 */
package sdk.chat.api.request;

import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.state.DialogAction;
import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.chat.api.model.state.RatingStatus;
import sdk.chat.messaging.model.ConversationField;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates fields of a conversation (cm.UpdateConversationField):
 * {"conversationId":…,"conversationField":[{"field":…,…},…]}.
 */
public class RatingMessage extends SocketMessage {

    private final String conversationId;
    private final JSONArray conversationField = new JSONArray();

    public RatingMessage(String conversationId, String field, TtrType ttrType, int ttr) {
        this.conversationId = conversationId;
        conversationField.put(object("field", field, "ttrType", ttrType.name(), "ttr", ttr));
    }

    public RatingMessage(String conversationId, String dialogId, String field, String reason, DialogAction state) {
        this.conversationId = conversationId;
        conversationField.put(object("field", field, "dialogId", dialogId, "reason", reason, "state", state.name()));
    }

    public RatingMessage(String conversationId, String field, int ratingFrom, int ratingTo, RatingStatus status) {
        this.conversationId = conversationId;
        conversationField.put(object("field", field, "ratingFrom", ratingFrom, "ratingTo", ratingTo,
                "status", status.name()));
    }

    /**
     * Sets the conversation's state, with the rating it closes with.
     */
    public RatingMessage(String conversationId, int rating, ConversationStatus state) {
        this.conversationId = conversationId;
        // Here the field name is fixed, whereas every other constructor takes it from the caller.
        conversationField.put(object("field", "ConversationStateField", "conversationState", state.name(),
                "rating", rating));
    }

    public RatingMessage(String conversationId, String field, ArrayList<ConversationField> fields) {
        this.conversationId = conversationId;
        // An empty list sends an empty conversationField array.
        for (ConversationField item : fields) {
            conversationField.put(object("field", field, "type", item.type, "userId", item.userId,
                    "role", item.role));
        }
    }

    /**
     * The rating of a conversation closed without one, as a skipped survey is rated (-1).
     */
    public static int getDefaultRating() {
        return -1;
    }

    @Override
    protected String getType() {
        return "cm.UpdateConversationField";
    }

    @Override
    protected JSONObject getBody() {
        // The array is filled once in the constructor, so every getBody call sends the same
        // entries.
        return object("conversationId", conversationId, "conversationField", conversationField);
    }
}
