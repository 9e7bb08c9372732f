package sdk.chat.api.model.message;

/**
 * The content type of a message, as sent and stored: getValue.
 */
public enum ContentType {
    text_plain("text/plain"),
    hosted_file("hosted/file"),
    forms_secure_submission("forms/secure-submission");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
