package sdk.chat.api.request.content;

/**
 * What a published ContentEvent carries as its "message".
 */
public abstract class MessageContent {

    /**
     * A String or a JSONObject.
     */
    public abstract Object getMessage();
}
