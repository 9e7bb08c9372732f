package sdk.core.monitoring;

import sdk.core.monitoring.model.EngagementResponse;

/**
 * Hears the outcome of an engagement request: the answer, or the failure.
 */
public interface EngagementCallback {
    void onSuccess(EngagementResponse result);

    void onError(EngagementFailure error, Exception exception);
}
