package sdk.chat.infra;

/**
 * Thrown when campaign details are missing an id.
 */
public class BadArgumentException extends Exception {

    public BadArgumentException(String message) {
        super(message);
    }
}
