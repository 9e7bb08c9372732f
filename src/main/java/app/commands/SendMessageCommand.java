/*
 * Sends a consumer text message by storing it locally first, then sending it or queuing it
 * depending on the active dialog. execute picks one of three paths: add to the current open,
 * pending or queued dialog; resolve a conversation that is open without an active dialog, then
 * start a new one; or start a new conversation with temporary ids. The paths meet in
 * addMessageToDBAndSend, which assigns the event id, stores the message, and once the store
 * returns hands off to sendMessageIfDialogIsOpen to publish it or park it on a pending dialog. The
 * eventId and consumerId fields carry state between these steps.
 */
package app.commands;

import sdk.chat.api.model.message.ContentType;
import app.sdk.api.model.data.MessageReceipt;
import sdk.chat.api.model.conversation.ConversationStatus;
import app.sdk.api.model.state.DialogAction;
import sdk.chat.api.request.BaseRequest;
import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.model.Conversation;
import app.ams.connection.Dialog;
import app.sdk.messaging.network.queue.RequestType;
import conversation.request.NewConversationRequest;
import conversation.request.SendMessageRequest;

import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.UrlDetector;

public class SendMessageCommand implements Request {
    protected String conversationId;
    /**
     * Filled in execute from the consumer store and read by createChatMessage as the message
     * originator, so it must be set before any message is built.
     */
    protected String consumerId;
    protected String brandId;
    protected MessageReceipt extraData;
    protected MaskedMessage userInfo;
    /**
     * Assigned anew by each addMessageToDBAndSend call and read by createChatMessage and
     * sendMessageIfDialogIsOpen, so the stored message and the send request share it. getEventId
     * returns null until it is assigned.
     */
    protected String eventId;
    protected final MessagingController context;

    public SendMessageCommand(MessagingController ctx, String conversationId, String brandId,
                              MaskedMessage userInfo) {
        context = ctx;
        this.brandId = brandId;
        this.conversationId = conversationId;
        this.userInfo = userInfo;
    }

    /**
     * @param ctx context
     * @param conversationId the conversation to send the message on
     * @param brandId the brand ID
     * @param userInfo text of the message & message state
     * @param extraData delivery and/or control meta data.
     */
    public SendMessageCommand(MessagingController ctx, String conversationId, String brandId,
                              MaskedMessage userInfo, MessageReceipt extraData) {
        this(ctx, conversationId, brandId, userInfo);
        this.extraData = extraData;
    }

    /**
     * Creates a new temp conversation request.
     * @return {@link NewConversationRequest} event object started with temp conversation ID
     */
    private NewConversationRequest createTempConversation() {
        // The fixed temporary ids become the new conversation and dialog ids, while the command's
        // own conversation id and brand fill the other fields. Passing null leaves the dialog
        // start TTR unset.
        return createConversation("TEMP_CONVERSATION", "TEMP_DIALOG", null);
    }

    /**
     * Runs when the store reports the insert result. The returned time is not used; only the
     * message's own timestamp is logged before the send decision.
     */
    private void onMessageSent(ChatMessage message, Long returnValue) {
        Logger.INSTANCE.info("SendMessageCommand", "Send message, time: " + message.getTimeStamp());
        sendMessageIfDialogIsOpen();
    }

    /**
     * Order matters: the pending conversation and dialog are created first, so the follow-up send
     * has a pending dialog to find, and the message is queued for storing before the conversation
     * request goes out, so the conversation the reply brings finds it stored.
     */
    private void sendOnNewConversation() {
        BaseRequest conversation = prepareConversationRequest();
        addMessageToDBAndSend("TEMP_DIALOG", userInfo);
        publishConversationRequest(conversation);
        Logger.INSTANCE.debug("SendMessageCommand", "sendOnNewConversation: " + Logger.INSTANCE.mask(userInfo));
    }

    protected void addMessageToDBAndSend(String dialogId, MaskedMessage userInfo) {
        // create message with new event ID and send it
        eventId = EventIds.newEventId();

        Logger.INSTANCE.info("SendMessageCommand", "addMessageToDBAndSend: mEventId = " + eventId
                + " dialog ID = " + dialogId);
        // The event id has to be assigned first, because createChatMessage copies it into the
        // stored message and the later send request reuses the same field.
        final ChatMessage message = createChatMessage(dialogId, userInfo);

        // set extra message parameters
        if (extraData != null && extraData.getMetadata() != null)
            message.setMetadata(extraData.getMetadata().toString());

        // Sending is chained onto the store's result, so the request is built only after the
        // insert completes, using the event id that is current at that moment.
        context.messages
                .addMessage(message, true)
                .onResult(time -> this.onMessageSent(message, time))
                .execute();

        if (this.userInfo.isMasked()) {
            // insert mask message into DB
            String systemEventId = EventIds.newEventId();
            // The masked-notice system message is stamped one millisecond after the consumer
            // message, e.g. 1000 becomes 1001, so by time it follows the message it describes. It
            // gets its own event id and is only stored here.
            ChatMessage systemMessage = new ChatMessage(message.getOriginatorId(),
                    userInfo.getMaskedSystemText(),
                    message.getTimeStamp() + 1,
                    message.getDialogId(),
                    systemEventId, ChatMessage.MessageType.SYSTEM_MASKED, ChatMessage.MessageState.RECEIVED,
                    -3,
                    ContentType.text_plain.getValue(),
                    EncryptionVersion.NONE);
            context.messages.addMessage(systemMessage, true).execute();
        }
    }

    protected SendMessageRequest createMessageEvent(MessagingController context, String eventId, String conversationId,
                                                  String brandId, String dialogId, String dialogConversationId) {
        // The request carries the masked message's server text, not the locally stored text,
        // together with the delivery metadata given at construction, which may be null.
        SendMessageRequest request = new SendMessageRequest(context, eventId, conversationId,
                brandId, dialogId, dialogConversationId);
        request.setText(userInfo.getServerText());
        request.setDeliveryStatusInfo(extraData);
        return request;
    }

    protected ChatMessage createChatMessage(String dialogId, MaskedMessage userInfo) {
        // Masking selects the _MASKED types and a URL in the text the _URL types, giving four
        // combinations.
        ChatMessage.MessageType messageType =
                userInfo.isMasked()?
                        UrlDetector.containsUrl(userInfo.getText())? ChatMessage.MessageType.CONSUMER_URL_MASKED: ChatMessage.MessageType.CONSUMER_MASKED
                        :UrlDetector.containsUrl(userInfo.getText())? ChatMessage.MessageType.CONSUMER_URL: ChatMessage.MessageType.CONSUMER;
        return new ChatMessage(consumerId, userInfo.getText(), System.currentTimeMillis(), dialogId, eventId,
                messageType, ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
    }

    @Override
    public void execute() {
        // The active dialog is read before the conversation check, and the conversation id given
        // at construction decides openness. A conversation that is missing or not OPEN goes
        // straight to a new conversation.
        Dialog dialog = context.dialogs.getActiveDialog();
        boolean isDialogOpen = false;
        Conversation conversation = context.conversations.findConversation(conversationId);
        if (conversation != null && conversation.getState() == ConversationStatus.OPEN){
            isDialogOpen = true;
        }

        // Must be set before any path reaches createChatMessage, which uses it as the originator.
        consumerId = context.consumers.getConsumerId(conversationId);

        if (isDialogOpen) {
            // open conversation without an active dialog
            if (dialog == null) {
                Logger.INSTANCE.warn(
                        "SendMessageCommand",
                        "'Zombie Conversation' state occurred (One conversation is open without open dialogs) while the consumer is trying to send a message! Closing this conversation and open a new one....");
                // end current conversation
                ResolveConversationCommand resolveCommand = new ResolveConversationCommand(context.conversations, conversationId, context.accounts.getConnectionUrl(brandId));
                // Success and error both lead to sendOnNewConversation, so the message is still
                // sent when the resolve fails.
                resolveCommand.setCallback(new Callback<String, Throwable>() {
                    @Override
                    public void onError(Throwable exception) {
                        Logger.INSTANCE.error(
                                "SendMessageCommand",
                                ErrorCode.ERR_000000A7,
                                "Failed to resolve conversation before creating a new one, continuing with creating anyway",
                                exception);
                        sendOnNewConversation();
                    }

                    @Override
                    public void onSuccess(String response) {
                        sendOnNewConversation();
                    }
                });
                resolveCommand.execute();
                // Return here because the resolve callback starts the new conversation; falling
                // through would send a second conversation request.
                return;
            }

            Logger.INSTANCE.debug(
                    "SendMessageCommand",
                    "Send message - dialog = " + dialog.getDialogId() + ", " + dialog.getState());
            // Example: an OPEN conversation with a CLOSE dialog breaks out of the switch and
            // starts a new conversation. OPEN, PENDING and QUEUED dialogs reuse the existing
            // dialog id. Any other state returns without storing or sending the message.
            switch (dialog.getState()) {
                case CLOSE:
                    break;

                case OPEN:
                case PENDING:
                case QUEUED:
                    addMessageToDBAndSend(dialog.getDialogId(), userInfo);
                    return;

                default:
                    return;
            }
        }

        sendOnNewConversation();
    }

    /**
     * Create a request for new conversation.
     *
     * @param conversationId the ID of the conversation to create
     * @param dialogId       the ID of the dialog to create
     * @param dialogStartTtr the dialog's start TTR, if any
     */
    @SuppressWarnings("SameParameterValue")
    protected NewConversationRequest createConversation(String conversationId, String dialogId, Long dialogStartTtr) {
        NewConversationRequest newConversation = new NewConversationRequest(context,
                this.conversationId, brandId, conversationId, dialogId);
        if (dialogStartTtr != null) {
            newConversation.setDialogStartTtr(dialogStartTtr);
        }
        // The request id is registered with the conversation store before returning, and
        // prepareConversationRequest keys the pending conversation and dialog on this same id.
        context.conversations.registerRequest(newConversation.getRequestId());
        return newConversation;
    }

    protected BaseRequest prepareConversationRequest() {
        NewConversationRequest conversation = createTempConversation();

        // Create the pending conversation and dialog for the request
        context.conversations.createPendingConversation(conversationId, brandId, conversation.getRequestId());
        context.dialogs.createPendingDialog(conversationId, brandId, conversation.getRequestId());

        return conversation;
    }

    /**
     * Returns the message's event id.
     * @return eventId
     */
    public String getEventId() {
        return eventId;
    }

    public void publishConversationRequest(BaseRequest request) {
        SocketManager.getInstance().send(request);
    }

    protected void publishMessageEvent(String dialogId, SendMessageRequest request) {
        // The request is sent before it is recorded as pending, keyed by its request id narrowed
        // to int together with the brand, dialog and event id.
        SocketManager.getInstance().send(request);

        context.messages.pendingRequests.add(RequestType.PUBLISH, (int) request.getRequestId(), brandId, dialogId, eventId);
    }

    /**
     * Sends the message (current user info) if the dialog is open
     */
    protected void sendMessageIfDialogIsOpen() {
        // read the active dialog

        Dialog dDetail = context.dialogs.getActiveDialog();
        if (dDetail != null) {
            Logger.INSTANCE.debug("SendMessageCommand", "sendMessageIfDialogIsOpen: " + dDetail.getState());
            // OPEN sends now. PENDING builds the same request but parks it on the dialog's details
            // instead of sending it. Any other state, or no active dialog, is only logged as an
            // error and nothing is sent here.
            if (dDetail.getState() == DialogAction.OPEN) {
                // send request to agent
                SendMessageRequest request = createMessageEvent(context, this.eventId, conversationId, brandId,
                        dDetail.getDialogId(), dDetail.getConversationId());
                publishMessageEvent(dDetail.getDialogId(), request);

            } else if (dDetail.getState() == DialogAction.PENDING) {
                // dialog not created yet
                SendMessageRequest request = createMessageEvent(context, this.eventId, conversationId, brandId, dDetail.getDialogId(), dDetail.getConversationId());
                dDetail.getDetails().addPendingRequest(request);
            } else
                Logger.INSTANCE.error("SendMessageCommand", ErrorCode.ERR_000000A8,
                        "sendMessageIfDialogIsOpen: unhandled dialog state:" + dDetail.getState());
        } else {
            Logger.INSTANCE.error("SendMessageCommand", ErrorCode.ERR_000000A9,
                    "sendMessageIfDialogIsOpen: Failed to find an active dialog!");
        }
    }
}
