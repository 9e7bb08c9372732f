package app.sdk.infra.model.errors;

/**
 * Details a task may attach to a failure report (TaskListener.onFailureDetailed).
 */
public class FailureDetails {
}
