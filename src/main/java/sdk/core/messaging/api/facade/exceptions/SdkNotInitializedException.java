package sdk.core.messaging.api.facade.exceptions;

/**
 * A facade call that needs the SDK initialized came before initialization.
 */
public class SdkNotInitializedException extends Exception {

    public SdkNotInitializedException() {
        super("SDK is not initialized");
    }
}
