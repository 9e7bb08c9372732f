/*
 * Wraps one conversation record's JSON and refuses a null object with InvalidDataException. An
 * instance that was built therefore always holds non-null details.
 */
package sdk.core.api.model.conversation;

import org.json.JSONObject;

import sdk.core.api.exceptions.InvalidDataException;

/**
 * One conversation record of a conversation history listing.
 */
public class ConversationINCADetails {
    private final JSONObject details;

    public ConversationINCADetails(JSONObject details) throws InvalidDataException {
        if (details == null) {
            throw new InvalidDataException("No conversation details");
        }
        this.details = details;
    }
}
