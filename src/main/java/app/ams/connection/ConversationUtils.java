package app.ams.connection;

import android.text.TextUtils;

import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.HostAppInfo;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.ams.requests.users.UpdateUserRequest;
import app.sdk.api.model.dialogs.TtrType;
import sdk.chat.api.request.ChatStateMessage;
import app.sdk.api.model.types.Participant;
import app.sdk.infra.Callback;
import app.analytics.AnalyticsProvider;
import app.auth.AuthParams;
import app.config.RuntimeConfig;
import sdk.core.infra.db.DataCommand;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.core.infra.push.PushMessage;
import app.sdk.infra.push.WelcomeMessageConfig;
import ui.resources.R;
import app.sdk.infra.settings.Settings;
import app.sdk.api.model.state.DeliveryStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation helper class
 */
public class ConversationUtils {

    /**
     * Every store read and write goes through this controller; results come back in result
     * callbacks, never as return values, so each step that depends on stored state is chained
     * inside a callback.
     */
    protected final MessagingController core;

    public ConversationUtils(MessagingController messagingController) {
        this.core = messagingController;
    }

    /**
     * composes a "Welcome" message
     *
     * @param brandId   the brand id
     * @param timeStamp message timestamp
     * @param msgText   the welcome message text
     * @param localSeq  the local sequence of the message
     * @param msgType   the message type
     * @return welcome message (greeting message)
     */
    private ChatMessage createWelcomeMessage(String brandId, long timeStamp, String msgText, int localSeq, ChatMessage.MessageType msgType) {
        // The message id joins the timestamp and the local sequence, e.g. timestamp 1000 with
        // sequence -4 gives "1000_-4".
        String welcomeMsgId = timeStamp + "_" + localSeq;
        // The placeholder conversation and dialog are created before the message, which points at
        // that dialog through the same fixed dialog id.
        core.amsConversations.createConversation(brandId, "WELCOME_CONVERSATION_ID", timeStamp);
        core.amsDialogs.createDialog(brandId, "WELCOME_CONVERSATION_ID", "KEY_WELCOME_DIALOG_ID", localSeq, timeStamp);
        ChatMessage welcomeMessage = new ChatMessage("", msgText, timeStamp, "KEY_WELCOME_DIALOG_ID", welcomeMsgId, msgType, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        // The negative local sequence is also used as the server sequence: -4 for the plain
        // welcome message and -5 for an outbound campaign message.
        welcomeMessage.setServerSequence(localSeq);
        return welcomeMessage;
    }

    /**
     * Empty text clears any outbound campaign message rather than showing a blank one. The push
     * message is looked up only for a non-empty campaign id; otherwise the stored campaign message
     * is used.
     */
    private void sendOutboundMessage(String brandId, String campaignId) {
        PushMessage pushMessage = null;
        if (!TextUtils.isEmpty(campaignId)) {
            pushMessage = Settings.INSTANCE.getPushMessage(campaignId, brandId);
        }
        String message;
        if (pushMessage != null && !TextUtils.isEmpty(pushMessage.getJson())) {
            message = extractMessageText(pushMessage.getJson(), pushMessage);
        } else {
            message = Settings.INSTANCE.getCampaignMessage(campaignId, brandId);
        }
        // Without a push message the type is always BRAND, even when the text came from the stored
        // campaign message.
        ChatMessage.MessageType msgType = pushMessage != null && isRichContentEvent(pushMessage.getJson()) ? ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT : ChatMessage.MessageType.BRAND;
        final String outboundId = Settings.INSTANCE.getOutboundId(campaignId, brandId);
        Logger.INSTANCE.debug("ConversationUtils", "newOutboundMessage: " + message + "\nmsgType: " + msgType.name());
        if (!TextUtils.isEmpty(message)) {
            // The stored welcome content is read first so the display step can choose between
            // adding, replacing or leaving the message.
            core.amsMessages.getWelcomeMessageContent().setResultCallback((existingMessageContent) -> displayOutboundCampaignMessage(brandId, message, msgType, outboundId, existingMessageContent)).execute();
        }
        else {
            Logger.INSTANCE.debug("ConversationUtils", "displayOutboundCampaignMessage: Removing existing outbound welcome message");
            core.amsMessages.removeOutboundCampaignMessage().execute();
        }
    }

    /**
     * Returns "" for empty or unparsable data. A "content" key wins. Otherwise the text is read
     * only for a ContentEvent type, matched ignoring case, and falls back to the push message's
     * own text when "message" is empty. Any other type yields "".
     */
    private String extractMessageText(String data, PushMessage pushMessage) {
        String message = "";
        if (TextUtils.isEmpty(data)) {
            return message;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("content")) {
                message = jsonObject.optString("content");
            } else if (jsonObject.has("type") && jsonObject.optString("type").equalsIgnoreCase(ChatStateMessage.ChatStateEventType.ContentEvent.name())) {
                message = jsonObject.optString("message");
                if (TextUtils.isEmpty(message))
                    message = pushMessage.getMessage();
            }
        } catch (JSONException e) {
            Logger.INSTANCE.error("ConversationUtils", ErrorCode.ERR_00000161, "Exception while parsing json.", e);
        }
        return message;
    }

    /**
     * True only when "type" matches RichContentEvent, ignoring case; empty or unparsable data
     * gives false.
     */
    private boolean isRichContentEvent(String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            return jsonObject.has("type") && jsonObject.optString("type").equalsIgnoreCase(ChatStateMessage.ChatStateEventType.RichContentEvent.name());

        } catch (JSONException e) {
            Logger.INSTANCE.error("ConversationUtils", ErrorCode.ERR_00000161, "Exception while parsing json.", e);
        }
        return false;
    }

    /**
     * Inits a welcome message: loads the existing one or adds a new one.
     *
     * @param brandId the brand Id
     * @param welcomeMessageText the text of the welcome message
     */
    public void initWelcomeMessage(String brandId, String welcomeMessageText) {
        // The stored flag decides between loading the existing welcome message and adding a new
        // one.
        core.amsMessages.hasWelcomeMessage().setResultCallback(
                (existingMessageContent) -> loadWelcomeMessage(brandId, welcomeMessageText, existingMessageContent))
                .execute();
    }


    /**
     * Adds only when no welcome content is stored yet; any stored content is left untouched.
     */
    private void addWelcomeMessage(ChatMessage welcomeMessage, String existingMessageContent) {
        if (TextUtils.isEmpty(existingMessageContent)) {
            // New user
            Logger.INSTANCE.debug("ConversationUtils", "addWelcomeMessage: Adding welcome message");
            core.amsMessages.addMessage(welcomeMessage, true).execute();
        }
    }

    /**
     * A fresh -4 message stamped with the current time is built in both branches; when one exists
     * it is passed to the load, so a call always creates the placeholder conversation and dialog.
     */
    private void loadWelcomeMessage(String brandId, String welcomeMessageText, Boolean existingMessageContent) {
        // Create welcome message (local sequence -4)
        ChatMessage welcomeMessage = createWelcomeMessage(brandId, System.currentTimeMillis(), welcomeMessageText, -4, ChatMessage.MessageType.BRAND);

        if (!existingMessageContent) { // If no welcome message exists, create a new one
            // The content is checked again before adding, so an add happens only when both the
            // flag and the stored content show no welcome message.
            core.amsMessages.getWelcomeMessageContent()
                    .setResultCallback((existingMessageRecordContent) -> addWelcomeMessage(welcomeMessage, existingMessageRecordContent))
                    .execute();
        } else { // If welcome message exists, then just load it
            Logger.INSTANCE.debug("ConversationUtils", "addWelcomeMessage: Loading existing welcome message");
            core.amsMessages.loadExistingWelcomeMessage(welcomeMessage).execute();
        }
    }

    /**
     * Called only with non-empty text. With nothing stored, the old welcome and outbound messages
     * are removed and the new one added. With different stored text it is replaced. With identical
     * text, compared exactly and case-sensitively, nothing is written and no status is sent.
     * Analytics are tracked in every case.
     */
    private void displayOutboundCampaignMessage(String brandId, String newMessageText, ChatMessage.MessageType msgType, String outboundId, String existingMessageContent) {

        // Outbound campaign messages use the local sequence -5
        if (TextUtils.isEmpty(existingMessageContent)) {
            ChatMessage welcomeMessage = createWelcomeMessage(brandId, System.currentTimeMillis(), newMessageText, -5, msgType);
            // Both removals come before the add so the new -5 message replaces the welcome message
            // instead of sitting next to it.
            core.amsMessages.removeWelcomeMessage().execute();
            core.amsMessages.removeOutboundCampaignMessage().execute();
            Logger.INSTANCE.debug("ConversationUtils", "displayOutboundCampaignMessage: Adding new outbound campaign welcome message.");
            core.amsMessages.addMessage(welcomeMessage, true).execute();
            // The outbound id is marked READ only when the message is added or changed.
            core.getMessageStatusController().updateStatus(brandId, outboundId, true, DeliveryStatus.READ, null, null, core.getConnectionParams());
        } else {
            if (!newMessageText.equals(existingMessageContent)) {
                ChatMessage welcomeMessage = createWelcomeMessage(brandId, System.currentTimeMillis(), newMessageText, -5, msgType);
                Logger.INSTANCE.debug("ConversationUtils", "displayOutboundCampaignMessage: Updating existing outbound campaign welcome message with new one.");
                core.getMessageStatusController().updateStatus(brandId, outboundId, true, DeliveryStatus.READ, null, null, core.getConnectionParams());
                core.amsMessages.updateOutboundCampaignMessage(welcomeMessage).execute();
            }
        }

        // Without authentication params for the brand the event is not tracked, only logged.
        AuthParams authParams = core.accountsController.getAuthParams(brandId);
        if (authParams != null) {
            AnalyticsProvider.GeneralAnalytics.INSTANCE.trackProactiveMessageShown(authParams.getAuthType(), HostAppInfo.getInstance().getAppId(), msgType == ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT, outboundId);
        } else {
            Logger.INSTANCE.debug("ConversationUtils", "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId);
        }
    }

    /**
     * updates participants resource according to conversations participants
     *
     * @param brandId             brand Id
     * @param participants        participants
     * @param participantType     participant type
     * @param conversationId      the conversation id
     * @param isAgent             passed on to the update user request
     * @param ignoreDBInformation if set to {@code true} informs to fetch those participants regardless of having all their data in the local db
     */
    public void processParticipants(String brandId, String[] participants, Participant.ParticipantType participantType, String conversationId, boolean isAgent, boolean ignoreDBInformation) {
        // Same as the callback variant, with no callback.
        processParticipantsWithCallback(brandId, participants, participantType, conversationId, isAgent, ignoreDBInformation, null);
    }

    /**
     * updates participants resource according to conversations participants
     *
     * @param brandId             brand Id
     * @param participants        participants
     * @param participantType     participant type
     * @param conversationId      the conversation id
     * @param isAgent             passed on to the update user request
     * @param ignoreDBInformation if set to {@code true} informs to fetch those participants regardless of having all their data in the local db
     * @param callback            the callback that returns the UserProfile details of the Agent (if loaded successfully)
     */
    public void processParticipantsWithCallback(String brandId, String[] participants,
                                        final Participant.ParticipantType participantType,
                                        final String conversationId,
                                        final boolean isAgent,
                                        final boolean ignoreDBInformation,
                                        final Callback<UserProfile, Exception> callback) {
        // Participants must not be null. Empty ids are skipped silently. Each id is looked up on
        // its own, so the callback can fire once per participant, in any order.
        for (String senderId : participants) {
            if (!TextUtils.isEmpty(senderId)) {
                // Set up a future that loads the agent from the agent database
                core.amsUsers.getUserById(senderId).setResultCallback((userProfile) -> processParticipantInfo(participantType, senderId, conversationId,
                        brandId, isAgent, callback, ignoreDBInformation, userProfile)).execute();
            }
        }
    }

    /**
     * Handles a participant after it was loaded from the local database.
     *
     * @param participantType participant type
     * @param senderId the sender id of the participant
     * @param conversationId   the conversation ID
     * @param brandId      brand Id
     * @param isAgent         passed on to the update user request
     * @param callback        the callback that holds th userProfile
     * @param ignoreDBInformation ignore db information
     * @param userProfile     the stored userProfile. May be {@code null} if the agent isn't within
     *                        our database
     */
    private void processParticipantInfo(Participant.ParticipantType participantType, String senderId,
                                        String conversationId, String brandId, boolean isAgent,
                                        Callback<UserProfile, Exception> callback, boolean ignoreDBInformation,
                                        UserProfile userProfile) {
        // Test if userProfile is new to our Database
        if (userProfile == null) {
            // Create new UserProfile Object
            userProfile = new UserProfile("", "", participantType);
            // The placeholder profile has empty names and only the originator id, so it is stored
            // and then completed by the update request below.
            userProfile.setOriginatorId(senderId);
            // Put the new UserProfile to database
            core.amsUsers.updateUser(userProfile);
            core.amsMessages.updateAgentDetails(userProfile);
            Logger.INSTANCE.info("ConversationUtils", "First time bringing information for another participant that joined conversation " +
                    conversationId);
        } else if (userProfile.isUpdateNeeded() || ignoreDBInformation) { // Test if additional details for this userProfile should be fetched
            // Send UpdateUser
        } else {
            // The agent is already in the database with the required details -> return the existing agent
            if (callback != null) {
                // No request is sent for a stored profile that needs no update; the callback gets
                // the stored copy.
                callback.onSuccess(userProfile);
            }

            return;
        }
        // Reached for new, stale or forced participants. The sender id is never empty here because
        // the only caller skips empty ids.
        sendUpdateUserRequest(brandId, senderId, conversationId, isAgent, callback);
    }


    /**
     * updates or clears the welcome message if one exists
     * @param closeReason      the welcome message configuration
     * @param brandId          Account id
     * @param isMissingIds     whether a welcome message exists
     */
    private void checkWelcomeMessageRequired(WelcomeMessageConfig closeReason, String brandId, Boolean isMissingIds) {
        // Nothing happens when the stored check reports false.
        if (isMissingIds) {
            DataCommand<Void> task;

            // A FIRST_TIME_CONVERSATION config clears the message; any other type replaces it with
            // the config text at sequence -4.
            if(closeReason.getType() == WelcomeMessageConfig.Type.FIRST_TIME_CONVERSATION) {
                task = core.amsMessages.clearWelcomeMessage();
            }
            else {
                //Add welcome message (local sequence -4)
                ChatMessage welcomeMessage = createWelcomeMessage(brandId, System.currentTimeMillis(), closeReason.getText(), -4, ChatMessage.MessageType.BRAND);
                task = core.amsMessages.updateWelcomeMessage(welcomeMessage);
            }
            task.execute();
        }
    }

    /**
     * handle participants's updates
     *
     * @param brandId             brand Id
     * @param user          the agent Id
     * @param conversationId   the conversation ID
     * @param isAgent             passed on to the update user request
     * @param callback            the callback that holds the UserProfile of the updated agent
     */
    private void sendUpdateUserRequest(String brandId, String user, String conversationId, boolean isAgent,
                                        Callback<UserProfile, Exception> callback) {
        // A non-empty user gets an update request carrying the callback. The other branches never
        // call the callback; they only report a null agent with the conversation's open state.
        if (!TextUtils.isEmpty(user)) {
            new UpdateUserRequest(core, brandId, user, conversationId, isAgent)
                    .setCallback(callback)
                    .execute();
        }
        else {
            if (!TextUtils.isEmpty(conversationId)) {
                // The conversation id is passed to the lookup by dialog id as it stands.
                core.amsConversations.getConversationByDialogId(conversationId).setResultCallback((conversation) -> {
                    Logger.INSTANCE.debug("ConversationUtils", "onResult: Calling agent details callback with null agent");
                    core.onAgentDetailsChanged(null, conversation.isOpen());
                }).execute();
            }
            else {
                Logger.INSTANCE.debug("ConversationUtils", "sendUpdateUserRequest: no dialog id");
            }
        }
    }


    public static void resetConversation(MessagingController messagingController, String conversationId) {
        messagingController.amsConversations.resetConversation(conversationId);
    }

    /**
     * Calculates the sequence for an incoming message.
     *
     * @param conversationId the conversation id
     * @param dialogId
     * @param messageSequence
     * @param timeStamp
     * @return the sequence
     */
    public long calculateSequence(String conversationId, long dialogId, long messageSequence, long timeStamp) {
        // The local sequence is read first and handed to the sequence calculation together with
        // the server values.
        long localSequence = core.sequenceProvider.getLocalSequence(conversationId);

        return core.amsConversations.getSequence(conversationId, dialogId, messageSequence, timeStamp, localSequence);
    }

    /**
     * updates the outbound campaign message
     */
    public void updateOutboundCampaign(String brandId) {
        // A clicked campaign is shown even when SHOW_OUTBOUND_MESSAGE is off. Otherwise a disabled
        // flag removes the message and stops; an enabled one uses the latest campaign.
        String campaignId = "";

        if (Settings.INSTANCE.isCampaignClicked()) {
            campaignId = Settings.INSTANCE.getClickedCampaignId();
        } else if (!RuntimeConfig.getBooleanValue(R.bool.show_outbound_message)) {
            Logger.INSTANCE.debug("ConversationUtils", "updateOutboundCampaignMessage: Removing existing outbound welcome message");
            core.amsMessages.removeOutboundCampaignMessage().execute();
            return;
        }
        else {
            campaignId = Settings.INSTANCE.getLatestCampaignId();
        }
        sendOutboundMessage(brandId, campaignId);
    }

    /**
     * updates the TTR type of a dialog
     *
     * @param ttrType         the TTR type
     * @param time            the effective TTR
     * @param dialogId        the dialog ID
     */
    public void updateTtrType(TtrType ttrType, long time, String dialogId) {
        Logger.INSTANCE.debug("ConversationUtils", "update TTR type to - " + ttrType + ". EffectiveTTR = " + time);
        // Only the stored dialog is updated; no in-memory dialog is changed here.
        core.amsConversations.updateTtr(dialogId, ttrType, time);
    }

    public void checkWelcomeMessage(String brandId, WelcomeMessageConfig closeReason) {
        core.amsMessages.hasWelcomeMessage().setResultCallback((isMissingIds) -> checkWelcomeMessageRequired(closeReason, brandId, isMissingIds)).execute();
    }
}
