/*
 * Sends a consumer message that carries a link preview, reusing the send flow of
 * SendMessageCommand but changing three steps. Before storing, the text is replaced by a JSON
 * document holding the original text plus the preview title, description, image and URLs. The
 * stored message always gets one of the two URL message types, and the send step passes null ids
 * for a dialog that is still pending. The preview fields are fixed at construction.
 */
package app.commands;

import sdk.chat.api.model.message.ContentType;
import app.sdk.api.model.state.DialogAction;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.ams.connection.Dialog;
import conversation.request.SendMessageRequest;

import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.EncryptionVersion;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageWithUrlCommand extends SendMessageCommand {

    private String title;
    private String description;
    private String originalUrl;
    private String siteNameUrl;
    private String imageUrl;

    public SendMessageWithUrlCommand(MessagingController ctx, final String conversationId, final String brandId,
                                     final MaskedMessage userInfo,
                                     final String originalUrl, final String title,
                                     final String description, final String imageUrl , final String siteNameUrl) {
        super(ctx, conversationId, brandId, userInfo);

        this.brandId = brandId;
        this.conversationId = conversationId;
        this.userInfo = userInfo;
        this.description = description;
        this.title = title;
        this.originalUrl = originalUrl;
        this.imageUrl = imageUrl;
        this.siteNameUrl = siteNameUrl;

    }

    /**
     * This private copy is needed because the base class's onMessageSent is private. The lambda
     * below calls this one, and sendMessageIfDialogIsOpen dispatches to this class's override.
     */
    private void onMessageSent(ChatMessage message, Long returnValue) {
            Logger.INSTANCE.info("SendMessageWithURLCommand", "Send message, time: " + message.getTimeStamp());
            sendMessageIfDialogIsOpen();
    }

    /**
     * Example: text "hello" with title "T" gives
     * {"message_with_url":{"title":"T",...,"original_message":"hello",...}}. org.json drops any
     * key whose value is null, so absent preview fields are simply missing. On a JSON error the
     * method logs and returns null.
     */
    private JSONObject buildUrlMessageJson(String message) {
        JSONObject messageJSON = null;
        try {
            messageJSON = new JSONObject();
            JSONObject attachData = new JSONObject();
            attachData.put("title", title);
            attachData.put("description", description);
            attachData.put("image_url", imageUrl);
            attachData.put("original_message", message);
            attachData.put("original_url_to_parse", originalUrl);
            attachData.put("site_name_url_to_parse", siteNameUrl);
            messageJSON.put("message_with_url", attachData);
        } catch (JSONException e) {
            Logger.INSTANCE.error("SendMessageWithURLCommand", ErrorCode.ERR_000000D4,
                    "generateJSON exception", e);
            return null;
        }
        return messageJSON;
    }

    @Override
    protected void addMessageToDBAndSend(String dialogId, MaskedMessage userInfo) {
        // Build custom massage URL json and set it to userInfo.
        JSONObject customMessageUrlJson = buildUrlMessageJson(userInfo.getText());
        // The JSON replaces the text on the MaskedMessage passed in, which is the command's own
        // userInfo, so createChatMessage below stores the JSON as the message text.
        userInfo.setText(customMessageUrlJson.toString());

        // create message with new event ID and send it
        eventId = EventIds.newEventId();

        Logger.INSTANCE.info("SendMessageWithURLCommand", "addMessageWithURLToDBAndSend: mEventId = " + eventId
                + " conversation id = " + dialogId);
        final ChatMessage chatMessage = createChatMessage(dialogId, userInfo);
        Logger.INSTANCE.info("SendMessageWithURLCommand", "addMessageWithURLToDBAndSend: chatMessage.MessageType = " + chatMessage.getMessageType() + " MessageState() = " + chatMessage.getMessageState());
        // insert message to DB
        context.messages
                .addMessage(chatMessage, true)
                .onResult(time -> this.onMessageSent(chatMessage, time))
                .execute();

        // Same masked-notice handling as the base class: a system message stamped one millisecond
        // after the consumer message, stored but not sent.
        if (this.userInfo.isMasked()) {
            // insert mask message into DB
            String systemEventId = EventIds.newEventId();
            ChatMessage systemMessage = new ChatMessage(chatMessage.getOriginatorId(),
                    userInfo.getMaskedSystemText(),
                    chatMessage.getTimeStamp() + 1,
                    chatMessage.getDialogId(),
                    systemEventId, ChatMessage.MessageType.SYSTEM_MASKED, ChatMessage.MessageState.RECEIVED,
                    -3,
                    ContentType.text_plain.getValue(),
                    EncryptionVersion.NONE);

            context.messages.addMessage(systemMessage, true).execute();
        }
    }

    @Override
    protected ChatMessage createChatMessage(String dialogId, MaskedMessage userInfo) {
        // Only masking chooses between the two URL types. Unlike the base class, the text is not
        // checked for a URL.
        return new ChatMessage(consumerId, userInfo.getText(), System.currentTimeMillis(), dialogId, eventId,
                userInfo.isMasked() ? ChatMessage.MessageType.CONSUMER_URL_MASKED : ChatMessage.MessageType.CONSUMER_URL,
                ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
    }

    /**
     * Sends the message (current user info) if the dialog is open
     */
    @Override
    protected void sendMessageIfDialogIsOpen() {
        // read the active dialog

        Dialog dDetail = context.dialogs.getActiveDialog();
        if (dDetail != null) {
            Logger.INSTANCE.debug("SendMessageWithURLCommand", "sendMessageIfDialogIsOpen: " + dDetail.getState());
            // Unlike the base class, a pending dialog gets a request with null dialog and
            // conversation ids. Any other state, or a missing dialog, is ignored without logging.
            if (dDetail.getState() == DialogAction.OPEN) {
                // send request to agent
                SendMessageRequest request = createMessageEvent(context, this.eventId, conversationId, brandId,
                        dDetail.getDialogId(), dDetail.getConversationId());
                publishMessageEvent(dDetail.getDialogId(), request);
            }
            else if (dDetail.getState() == DialogAction.PENDING){
                // dialog not created yet - conversation ID and dialog ID are not known yet
                SendMessageRequest request = createMessageEvent(context, this.eventId, conversationId, brandId, null, null);
                dDetail.getDetails().addPendingRequest(request);
            }
        }
    }
}
