package sdk.core.infra.lifecycle.shutdown;

/**
 * Settings carried by a shut-down event.
 */
public class ShutDownSettings {
}
