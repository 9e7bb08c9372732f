package sdk.core.api.exceptions;

/**
 * Data received from the server that cannot be turned into a model object.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
