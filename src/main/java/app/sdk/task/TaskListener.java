/*
 * Receives task outcomes and progress changes; failures carry a type, a reason and an exception,
 * and a detailed variant adds FailureDetails.
 */
package app.sdk.task;

import app.sdk.infra.model.errors.FailureDetails;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;

public interface TaskListener {

    void onSuccess();

    void onFailure(FailureType failureType, FailureReason reason, Exception e);

    void onStateChanged(boolean inProgress);

    void onFailureDetailed(FailureType failureType, FailureReason reason, FailureDetails details, Exception e);
}
