package sdk.core.monitoring;

/**
 * Why an engagement request failed: it could not be sent or was refused, or its answer could not
 * be read.
 */
public enum EngagementFailure {
    REQUEST,
    RESPONSE
}
