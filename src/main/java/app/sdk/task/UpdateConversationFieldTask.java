/*
 * During consumer step-up, swaps the old consumer for the new one in the brand's open conversation
 * by sending a participants change over the socket. execute skips all of this when step-up is
 * explicitly off. Otherwise buildConversationFields reads both consumer ids and the cached
 * conversation id, and the request goes out only when all of them and the socket URL are present.
 * The callback clears the step-up-in-progress flag and treats the known already-open-conversation
 * error as a reported step-up failure rather than a task failure. Missing data is also reported as
 * a step-up failure, while the task itself succeeds.
 */
package app.sdk.task;

import app.sdk.infra.Callback;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.ActionType;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ams.BrandSettings;
import app.sdk.messaging.ams.ConsumerStore;
import app.sdk.messaging.model.ConversationStore;
import sdk.chat.messaging.model.ConversationField;
import sdk.chat.messaging.store.ClockOffsetStore;
import conversation.request.UpdateConversationFieldRequest;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Updates the participants of the conversation after a consumer step up:
 * the old consumer is removed and the new consumer is added.
 */
public final class UpdateConversationFieldTask
        extends CallbackTask {

    private final MessagingController controller;

    private final String logTag = "UpdateConversationFieldTask";

    /**
     * Compared only after all whitespace is removed, so the doubled space inside it does not have
     * to match the server's spacing.
     */
    private final String stepUpFailureMessage = "Failed to update conversation field, response: Consumer step up failed." +
            "  User already has open conversation";

    /**
     * Set only by buildConversationFields when all ids are present, so execute must call that
     * before reading it.
     */
    private String conversationId;

    private final String participantsChangeType = "ParticipantsChange";

    private final String addAction = "ADD";

    private final String removeAction = "REMOVE";

    private final String consumerRole = "CONSUMER";

    public UpdateConversationFieldTask(MessagingController controller) {
        super();

        Intrinsics.checkParameterIsNotNull(controller, "controller");
        this.controller = controller;

    }

    public static final String getStepUpFailureMessage(UpdateConversationFieldTask task) {
        return task.stepUpFailureMessage;
    }

    public static final String getLogTag(UpdateConversationFieldTask task) {
        return task.logTag;
    }

    public static final String normalizeMessage(UpdateConversationFieldTask task, String message) {
        return task.removeWhitespace(message);
    }

    /**
     * Builds two participant changes, REMOVE for the last consumer id and then ADD for the brand's
     * current consumer id, both with the CONSUMER role, and records the cached conversation id in
     * conversationId. The flag turns true as soon as one of the three values is null or empty, and
     * the list then comes back empty with a warning. Exceptions from the stores are caught and
     * also yield an empty list. For example, old id "a", new id "b" and conversation "c" give
     * [REMOVE a, ADD b] with conversationId "c".
     */
    private final ArrayList<ConversationField> buildConversationFields() {
        ArrayList<ConversationField> conversationFields = new ArrayList<>();

        try {
            String oldConsumerId = null,
                    newConsumerId = null;

            ConsumerStore consumerStore = controller.consumerStore;
            if (consumerStore != null) {
                oldConsumerId = consumerStore.getLastConsumerId();
            }

            consumerStore = controller.consumerStore;
            if (consumerStore != null) {
                newConsumerId = consumerStore.getConsumerId(brandId);
            }

            String cachedConversationId = null;

            ConversationStore conversationStore = controller.conversationStore;
            if (conversationStore != null) {
                cachedConversationId = conversationStore.getConversationId(brandId);
            }

            boolean isConversationFieldListValid = oldConsumerId == null || oldConsumerId.length() == 0;
            if (!isConversationFieldListValid) {
                isConversationFieldListValid = newConsumerId == null || newConsumerId.length() == 0;
                if (!isConversationFieldListValid) {
                    isConversationFieldListValid = cachedConversationId == null || cachedConversationId.length() == 0;
                    if (!isConversationFieldListValid) {
                        conversationId = cachedConversationId;

                        conversationFields.add(new ConversationField(participantsChangeType, removeAction, oldConsumerId, consumerRole));
                        conversationFields.add(new ConversationField(participantsChangeType, addAction, newConsumerId, consumerRole));
                        return conversationFields;
                    }
                }
            }

            Logger.INSTANCE.warn(logTag, "Missing data to form ConversationField. oldConsumerId: " +
                    oldConsumerId + ", newConsumerId: " + newConsumerId + ", cachedConversationId: " + cachedConversationId);
        } catch (Exception e) {
            Logger.INSTANCE.warn(logTag, "Failed to get data to form ConversationField. " + e);
        }

        return conversationFields;
    }

    /**
     * Strips every whitespace character, and null or empty input gives "". For example, "failed.
     * User" and "failed. User" both become "failed.User".
     */
    private String removeWhitespace(String message) {
        if (message == null || message.length() == 0) {
            return "";
        }
        return new Regex("\\s").replace(message, "");
    }

    @Override
    public void execute() {
        BrandSettings brandSettings = controller.accountsController.getBrandSettings(brandId);
        // Only an explicit false skips the update; null brand settings or a null flag go on with
        // step-up.
        if (Boolean.FALSE.equals(brandSettings != null ? brandSettings.isStepUpEnabled() : null)) {
            callback.onSuccess();
        } else {
            Logger.INSTANCE.info(logTag, "Step up is enabled. Send request to update conversation participants");

            ArrayList<ConversationField> conversationFieldList = buildConversationFields();
            // The socket URL is passed to the request as its site id.
            String siteId = controller.accountsController.getSocketUrl(brandId);
            // conversationId alone could be left over from an earlier run, so the non-empty list
            // check is what ties the request to this run's data.
            if (!conversationFieldList.isEmpty() && !(siteId == null || siteId.length() == 0) && !(conversationId == null || conversationId.length() == 0)) {
                UpdateConversationFieldRequest requestManager = new UpdateConversationFieldRequest(siteId, conversationId, conversationFieldList);
                requestManager.setCallback(new Callback<String, Throwable>() {
                    @Override
                    public void onError(Throwable error) {
                        Logger.INSTANCE.error(getLogTag(UpdateConversationFieldTask.this), ErrorCode.ERR_00000164,
                                "Failed to update conversation field, response: " + error);

                        BrandSettings brandSettings = getController().accountsController.getBrandSettings(brandId);
                        if (brandSettings != null) {
                            // The step-up-in-progress flag is cleared on both outcomes, before the
                            // error is classified.
                            brandSettings.setStepUpInProgress(false);
                        }

                        String message = error != null ? error.getMessage() : null;
                        boolean stepUpFailureMessageReceived = !(message == null || message.length() == 0);
                        if (stepUpFailureMessageReceived) {
                            stepUpFailureMessageReceived = Objects.equals(normalizeMessage(UpdateConversationFieldTask.this, error != null ? error.getMessage() : null),
                                    normalizeMessage(UpdateConversationFieldTask.this, getStepUpFailureMessage(UpdateConversationFieldTask.this)));
                            // The known already-open-conversation error is reported to the clock
                            // offset store as STEP_UP_FAILURE, and the task then succeeds so the
                            // flow goes on. Any other error, or one without a message, fails the
                            // task.
                            if (stepUpFailureMessageReceived) {
                                ClockOffsetStore clockOffsetStore = getController().clockOffsetStore;
                                if (clockOffsetStore != null) {
                                    clockOffsetStore.reportFailure(brandId, FailureReason.STEP_UP_FAILURE, error);
                                }

                                callback.onSuccess();

                                return;
                            }
                        }
                        callback.onFailure(ActionType.UPDATE_CONVERSATION_FIELD, error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.INSTANCE.debug(getLogTag(UpdateConversationFieldTask.this), "Successfully updated conversation fields: " + response);

                        BrandSettings brandSettings = getController().accountsController.getBrandSettings(brandId);
                        if (brandSettings != null) {
                            brandSettings.setStepUpInProgress(false);
                        }

                        callback.onSuccess();
                    }
                });

                Logger.INSTANCE.debug(logTag, "Updating conversation participants");
                SocketManager.getInstance().send(requestManager);
            } else {
                Logger.INSTANCE.warn(logTag, "Cannot update conversation field. conversationFieldList size: " + conversationFieldList.size() +
                        ", socketUrl: " + siteId + ", conversationId: " + conversationId);

                ClockOffsetStore clockOffsetStore = controller.clockOffsetStore;
                if (clockOffsetStore != null) {
                    clockOffsetStore.reportFailure(brandId, FailureReason.STEP_UP_FAILURE,
                            new Exception("Failed to update conversation field. Missing data."));
                }

                // Missing data ends in success as well, after the step-up failure is reported.
                callback.onSuccess();
            }
        }
    }

    /**
     * Public so that the request callback can reach the controller.
     */
    public final MessagingController getController() {
        return controller;
    }
}
