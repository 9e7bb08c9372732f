package app.sdk.api.model.types;

/**
 * The participants of a dialog.
 */
public class DialogParticipants {
}
