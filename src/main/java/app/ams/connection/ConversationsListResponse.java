/*
 * Parses a JSON conversation-history response into a record count, an optional link to the next
 * page and a list of conversation details. All the work happens in the constructor. Parse failures
 * are logged instead of thrown, so callers get whatever fields were filled before the failure. The
 * getters return those results unchanged.
 */
package app.ams.connection;

import sdk.core.api.exceptions.InvalidDataException;
import sdk.core.api.model.conversation.ConversationINCADetails;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsListResponse {
    public String nextHref;
    private int count = 0;
    /**
     * Stays null when the metadata is missing or parsing fails before the records array is read,
     * so callers must null-check getConversations.
     */
    private ArrayList<ConversationINCADetails> conversations = null;

    public ConversationsListResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("_responseMetadata")) {
                // Could be a new user
                Logger.INSTANCE.debug("IncaGetConversationsListResponse", "Missing _responseMetadata field. This could be a new user.");
                return;
            }
            JSONObject responseMetaData = json.getJSONObject("_responseMetadata");
            // optInt yields 0 when count is absent. The count comes from the server and can differ
            // from the list size, because invalid records are skipped below.
            count = responseMetaData.optInt("count");
            JSONObject next = responseMetaData.optJSONObject("next");
            // nextHref stays null when the metadata has no next object.
            if (next != null) {
                nextHref = next.optString("href");
            }
            JSONArray conversationsJsonArray;
            // getJSONArray throws JSONException if the records array is missing. In that case
            // count and nextHref keep the values set above while conversations stays null.
            conversationsJsonArray = json.getJSONArray("conversationHistoryMetadataRecords");

            conversations = new ArrayList<>(conversationsJsonArray.length());
            for (int i = 0; i < conversationsJsonArray.length(); i++) {
                JSONObject conversationJsonObject = conversationsJsonArray.getJSONObject(i);
                try {
                    ConversationINCADetails conversation = new ConversationINCADetails(conversationJsonObject);
                    conversations.add(conversation);
                }
                catch (InvalidDataException e) {
                    Logger logger = Logger.INSTANCE;
                    logger.warn("IncaGetConversationsListResponse", "Failed to create new ConversationINCADetails from conversation: " + logger.mask(conversationJsonObject), e);
                }
            }
        } catch (JSONException e) {
            Logger.INSTANCE.error("IncaGetConversationsListResponse", ErrorCode.ERR_000000D1, "Failed to parse INCA response details.", e);
        }
    }

    public ArrayList<ConversationINCADetails> getConversations() {
        return conversations;
    }

    public int getCount() {
        return count;
    }

}
