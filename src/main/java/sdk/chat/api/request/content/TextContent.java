/*
 * Sends plain text as the message: getMessage returns the string unchanged.
 */
package sdk.chat.api.request.content;

public class TextContent extends MessageContent {

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    @Override
    public Object getMessage() {
        return text;
    }
}
