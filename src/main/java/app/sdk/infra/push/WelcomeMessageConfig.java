package app.sdk.infra.push;

/**
 * How the welcome message is shown, and its text.
 */
public class WelcomeMessageConfig {
    public enum Type {
        FIRST_TIME_CONVERSATION
    }

    private final Type type;
    private final String text;

    public WelcomeMessageConfig(Type type, String text) {
        this.type = type;
        this.text = text;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
