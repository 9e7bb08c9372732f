package app.ams.connection;

import android.text.TextUtils;

import com.evdedex.infra.utils.ServerTime;
import com.evdedex.infra.utils.EncryptionVersion;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.ams.requests.users.UpdateUserRequest;
import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.types.Channel;
import app.sdk.api.model.types.Participant;
import app.sdk.infra.Callback;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;

/**
 * Dialog helper class
 */
public class DialogUtils {

    /**
     * Dialog-level counterpart of the conversation helper; all store access goes through this
     * controller.
     */
    protected final MessagingController core;

    public DialogUtils(MessagingController messagingController) {
        this.core = messagingController;
    }

    /**
     * created a "Resolved" message
     *
     * @param dialogId            dialog id
     * @param timeStamp           message time stamp (dialog end time)
     * @param messageContent      message body
     * @param senderId            message sender id
     * @param addAsUnreadMessage  flag indicating if to add message to unread message count  in dialog
     * @param msgType             extra resolved message type
     * @param responseCallback    callback
     */
    private void addResolveMessage(final String dialogId,
                                   final long timeStamp,
                                   final String messageContent,
                                   final String senderId,
                                   final boolean addAsUnreadMessage,
                                   final ChatMessage.MessageType msgType,
                                   Callback<Void, Exception> responseCallback) {

        // Resolve messages use local sequence -2 in both the id and the server sequence, e.g. end
        // time 1000 gives id "1000_-2".
        Logger.INSTANCE.debug("DialogUtils", "creating message resolve at time: " + timeStamp + " timestamp: " + timeStamp);
        // Resolve messages use the local sequence -2
        String resolveMsgId = timeStamp + "_-2";
        ChatMessage resolveMessage = new ChatMessage(senderId, messageContent, timeStamp, dialogId, resolveMsgId, msgType, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        resolveMessage.setServerSequence(-2);

        // Add resolve message to local db
        core.amsMessages.addMessage(resolveMessage, addAsUnreadMessage)
                .setResultCallback((aBoolean) -> {
                    // Success is reported when the add finishes, whatever result the add returns.
                    if (responseCallback != null) {
                        responseCallback.onSuccess(null);
                    }
                }).execute();
    }

    /**
     * adds "resolve" message to the represented dialog
     * @param dialog           Dialog to resolve
     * @param senderId         sender id
     * @param closeReason      The closeReason reason
     * @param isMissingIds     whether to add the resolve message as unread
     * @param responseCallback callback
     */
    private void resolveDialogMessage(final Dialog dialog,
                                      final String senderId,
                                      final CloseReason closeReason,
                                      boolean isMissingIds,
                                      Callback<Void, Exception> responseCallback) {

        long endTime = ServerTime.toLocalTime(dialog.getEndTimestamp());
        String msgText;
        ChatMessage.MessageType msgType;
        String dialogId;

        // MAIN dialogs closed by TIMEOUT or SYSTEM get no resolve message, and the callback gets
        // an error instead. MAIN dialogs get an empty SYSTEM_RESOLVED message; any other type gets
        // "dialog closed" as SYSTEM_DIALOG_RESOLVED.
        if (dialog.getDialogType() == DialogType.MAIN) {
            if (closeReason == CloseReason.TIMEOUT || closeReason == CloseReason.SYSTEM) {
                // Abort!
                Logger.INSTANCE.debug("DialogUtils", "This conversation was Auto closed - Don't add Resolved message");
                if (responseCallback != null) {
                    responseCallback.onError(new Exception("This conversation timed out or Auto closed"));
                }
                return;
            }
            msgText = "";
            msgType = ChatMessage.MessageType.SYSTEM_RESOLVED;
            dialogId = dialog.getDialogId();
        } else {
            msgText = "dialog closed";
            msgType = ChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED;
            dialogId = dialog.getDialogId();
        }

        // Add resolve message to local db
        addResolveMessage(dialogId, endTime, msgText, senderId, isMissingIds, msgType, responseCallback);
    }

    /**
     * adds a resolved divider to the dialog if it doesn't exist yet
     *
     * @param dialog           closed dialog object
     * @param responseCallback final callback for caller of addResolvedDivider
     * @param closeReason      The closeReason reason
     */
    public void addResolvedDivider(final String consumerId,
                                   final Dialog dialog,
                                   final String senderId,
                                   final CloseReason closeReason,
                                   boolean isMissingIds,
                                   final Callback<Void, Exception> responseCallback) {
        // At most one resolve message per dialog: an existing one ends in success with nothing
        // added.
        core.amsMessages.hasResolveMessage(dialog.getDialogId()).setResultCallback(
                (existingDialogResolvedMessageContent) -> {
                    if (existingDialogResolvedMessageContent) {
                        Logger.INSTANCE.debug("DialogUtils", "resolved divider for dialog: " + dialog.getDialogId() + " already exists!");
                        if (responseCallback != null) {
                            responseCallback.onSuccess(null);
                        }
                    } else { // Resolved message doesn't exist in dialog
                        // A COBROWSE dialog gets no divider, and the callback is not called.
                        if (dialog.getChannelType() != Channel.ChannelType.COBROWSE) {
                            String resolveAgentId = senderId;
                            // A consumer close is shown as coming from the consumer's originator
                            // id; TIMEOUT and SYSTEM closes have no sender, which only non-MAIN
                            // dialogs reach.
                            if (closeReason == CloseReason.CONSUMER) {
                                resolveAgentId = core.getOriginatorId(consumerId);
                            } else if(closeReason == CloseReason.TIMEOUT || closeReason == CloseReason.SYSTEM) {
                                resolveAgentId = null;
                            }
                            Logger.INSTANCE.debug("DialogUtils", "adding resolved divider for dialog: " + dialog.getDialogId());
                            resolveDialogMessage(dialog, resolveAgentId, closeReason, isMissingIds, responseCallback);
                        }
                    }
                }).execute();
    }

    /**
     * updates participants resource according to dialogs participants
     * @param participants        participants
     */
    public void processParticipants(String brandId, String[] participants, Participant.ParticipantType participantType,
                                    String dialogId, boolean isAgent, boolean ignoreDBInformation) {
        processParticipantsWithCallback(brandId, participants, participantType, dialogId, isAgent, ignoreDBInformation, null);
    }

    /**
     * updates participants resource according to dialogs participants
     * @param callback            the callback that returns the UserProfile details of the Agent (if loaded successfully)
     */
    public void processParticipantsWithCallback(String brandId, String[] participants, Participant.ParticipantType participantType,
                                                String dialogId, boolean isAgent, boolean ignoreDBInformation,
                                                Callback<UserProfile, Exception> callback) {
        // Participants must not be null. Empty ids are logged and skipped; each other id is looked
        // up on its own, so the callback can fire once per participant.
        for (String senderId : participants) {
            if (!TextUtils.isEmpty(senderId)) {
                // Set up a future that loads the agent from the agent database
                core.amsUsers.getUserById(senderId).setResultCallback((userProfile) -> {
                    processParticipantInfo(participantType, senderId, dialogId, brandId, isAgent, callback,
                            ignoreDBInformation, userProfile);
                }).execute();
            } else {
                Logger.INSTANCE.warn("DialogUtils", ErrorCode.ERR_00000075, "Missing agent ID!");
            }
        }
    }

    /**
     * An unknown participant gets a placeholder profile that is then fetched; a stale profile, or
     * any profile when the database is ignored, is fetched; otherwise the callback gets the stored
     * profile and no request is sent.
     */
    private void processParticipantInfo(Participant.ParticipantType participantType, String senderId, String dialogId,
                                        String brandId, boolean isAgent, Callback<UserProfile, Exception> callback,
                                        boolean ignoreDBInformation, UserProfile userProfile) {
        // Test if userProfile is new to our Database
        if (userProfile == null) {
            // Create new UserProfile Object
            userProfile = new UserProfile("", "", participantType);
            userProfile.setOriginatorId(senderId);

            // Put the new UserProfile to database
            core.amsMessages.updateAgentDetails(userProfile);
            core.amsUsers.updateUser(userProfile);
            Logger.INSTANCE.info("DialogUtils", "First time bringing information for another participant that joined dialog " +
                    dialogId);
        } else if (userProfile.isUpdateNeeded() || ignoreDBInformation) { // Test if additional details for this userProfile should be fetched
            // Send UpdateUser
        } else {
            // The agent is already in the database with the required details -> return the existing agent
            if (callback != null) {
                callback.onSuccess(userProfile);
            }

            return;
        }
        // The sender id is never empty here because the only caller skips empty ids.
        sendUpdateUserRequest(brandId, senderId, dialogId, isAgent, callback);
    }

    /**
     * handle participants's updates
     *
     * @param brandId          Account id
     * @param agent            the agent Id
     * @param dialogId         the dialog ID
     * @param isAgent          passed on to the update user request
     * @param callback         the callback that holds the UserProfile of the updated agent
     */
    private void sendUpdateUserRequest(String brandId, String agent, String dialogId, boolean isAgent,
                                       Callback<UserProfile, Exception> callback) {
        // Only the request branch passes the callback on. Without an agent id, the stored dialog's
        // open state is reported with a null agent, and without a dialog id only a log line is
        // written.
        if (!TextUtils.isEmpty(agent)) {
            new UpdateUserRequest(core, brandId, agent, dialogId, isAgent).setCallback(callback).execute();
        }
        else {
            if (!TextUtils.isEmpty(dialogId)) {
                core.amsDialogs.getDialogById(dialogId).setResultCallback((dialog) -> {
                    Logger.INSTANCE.debug("DialogUtils", "onResult: Calling agent details callback with null agent");
                    core.onAgentDetailsChanged(null, dialog.isOpen());
                }).execute();
            }
            else {
                Logger.INSTANCE.debug("DialogUtils", "sendUpdateUserRequest: no dialog id");
            }
        }
    }
}
