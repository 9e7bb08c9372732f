/*
 * Parses cqm.ConversationChangeNotification pushes into ConversationData lists and applies them to
 * the controller's stores. parse builds each conversation with its dialogs. handle queues one
 * DataCommand that runs update on every conversation in list order. update reads each dialog's
 * tracker flags and stored time-to-respond type before storing the push, then compares them with
 * the stored result to decide which callbacks, broadcasts, message queries, republished sends and
 * agent lookups to run. Conversation start, resolve and survey events likewise come from whether
 * the conversation was open before the update and its new state string.
 */
package messaging.notification;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.utils.LocalBroadcast;

import app.ams.connection.ConversationData;
import app.ams.connection.Dialog;
import app.ams.connection.DialogUtils;
import app.errors.ErrorCode;
import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.state.DialogAction;
import app.sdk.api.model.types.Channel;
import app.sdk.api.model.types.DialogData;
import app.sdk.api.model.types.Participant.ParticipantType;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.network.queue.RequestType;
import conversation.request.SendMessageRequest;
import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.infra.network.socket.ResponseParser;
import sdk.core.api.model.conversation.CsatInfo;
import sdk.core.infra.db.DataCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the consumer's conversations as the server pushes them when they change, into the
 * conversation and dialog stores. A dialog that opens publishes the messages waiting for it and
 * subscribes to its events from its last sequence on; its assigned agent's profile is fetched. A
 * dialog or conversation that closes gets its resolved divider and is announced to the screens,
 * with its survey while it is not rated.
 */
public final class ConversationChangeNotificationHandler extends ResponseParser<List<ConversationData>, BaseRequest<?, ?>> {

    /**
     * Holds the conversation, dialog and message stores, the dialog tracker, the callbacks and the
     * message query that update reads and writes.
     */
    private final MessagingController controller;

    public ConversationChangeNotificationHandler(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public String getMessageType() {
        // The notification type this parser is matched to.
        return "cqm.ConversationChangeNotification";
    }

    /**
     * Stored on the database thread, so after the message writes queued before it.
     */
    @Override
    protected boolean handle(List<ConversationData> conversations) {
        // handle always returns true: the return value does not wait for, or depend on, the
        // outcome of update.
        new DataCommand<>(() -> {
            for (ConversationData conversation : conversations) {
                update(conversation);
            }
            return null;
        }).execute();
        return true;
    }

    private void update(ConversationData conversation) {
        // Read before updateConversation, because afterwards the store already holds the new state
        // and the open-to-closed and closed-to-open transitions below could no longer be seen.
        boolean wasOpen = controller.conversations.hasOpenConversation(conversation.conversationId);
        controller.conversations.updateConversation(conversation);
        // One DialogUtils serves all the dialogs of this conversation.
        DialogUtils dialogUtils = new DialogUtils(controller);
        for (DialogData info : conversation.dialogs) {
            // The tracker flags and the stored ttr type are read before updateDialog for the same
            // reason as wasOpen: the branches below act on changes, not on the new state alone.
            boolean wasDialogOpen = controller.getDialogTracker().isOpen(info.dialogId);
            boolean wasDialogActive = controller.getDialogTracker().isActive(info.dialogId);
            Dialog stored = controller.dialogs.findDialog(info.dialogId);
            TtrType ttrBefore = stored != null ? stored.getTtrType() : null;
            Dialog dialog = controller.dialogs.updateDialog(info, conversation);
            // Fires only for an open dialog that was already stored with a different ttr type. For
            // example, stored NORMAL and pushed URGENT gives onConversationMarked(true). A dialog
            // seen for the first time has no stored type and fires nothing.
            if (dialog.isOpen() && ttrBefore != null && ttrBefore != conversation.ttrType) {
                controller.callbacks.onConversationMarked(conversation.ttrType == TtrType.URGENT);
            }
            // Read after updateDialog, so it is the agent assignment from this push.
            String agentId = dialog.getAssignedAgentId();
            // On a closed-to-open change, messages are first queried from the dialog's last server
            // sequence, then the sends that waited for the dialog are published.
            if (dialog.isOpen() && !wasDialogOpen) {
                controller.getMessageQuery().queryMessages(controller, conversation.brandId, dialog.getConversationId(),
                        dialog.getDialogId(), dialog.getLastServerSequence(), false);
                for (SendMessageRequest request : dialog.getDetails().takePendingRequests()) {
                    // The request's conversation id is set to the dialog id and its visitor id to
                    // the conversation id. It is then sent and registered as a PUBLISH under its
                    // request id and event id so its reply can be matched.
                    request.setConversationId(dialog.getDialogId()).setVisitorId(dialog.getConversationId());
                    SocketManager.getInstance().send(request);
                    controller.messages.pendingRequests.add(RequestType.PUBLISH, (int) request.getRequestId(),
                            conversation.brandId, dialog.getDialogId(), request.getEventId());
                }
            } else if (dialog.isClosed() && wasDialogActive) {
                // On an active-to-closed change, the resolved divider is added with the agent
                // captured above. The dialog-closed broadcast then carries the target, dialog and
                // agent ids.
                dialogUtils.addResolvedDivider(conversation.brandId, dialog, agentId, dialog.getCloseReason(), false, null);
                Bundle extras = new Bundle();
                extras.putString("KEY_DIALOG_TARGET_ID", conversation.targetId);
                extras.putString("DIALOG_ID", dialog.getDialogId());
                extras.putString("KEY_DIALOG_ASSIGNED_AGENT", agentId);
                LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_DIALOG_CLOSED", extras);
            }
            // Runs on every push while the dialog is open and has an agent, not only when it
            // opens, so a reassigned agent is processed as well.
            if (dialog.isOpen() && !TextUtils.isEmpty(agentId)) {
                dialogUtils.processParticipants(conversation.brandId, new String[]{agentId}, ParticipantType.AGENT,
                        dialog.getDialogId(), true, false);
            }
        }
        // Each transition fires once: a push that repeats the same open or closed state fires
        // neither the started nor the resolved callback.
        if (!wasOpen && ConversationStatus.OPEN.name().equals(conversation.state)) {
            controller.callbacks.onConversationStarted(conversation.conversationId);
        }
        if (wasOpen && !ConversationStatus.OPEN.name().equals(conversation.state)) {
            controller.callbacks.onConversationResolved(conversation.conversationId);
            Bundle extras = new Bundle();
            extras.putString("CONVERSATION_TARGET_ID", conversation.targetId);
            extras.putString("CONVERSATION_ID", conversation.conversationId);
            extras.putString("CONVERSATION_ASSIGNED_AGENT", conversation.getAssignedAgentId());
            LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_CONVERSATION_CLOSED", extras);
        }
        // The survey: offered when the conversation closes unrated, taken away once it is rated
        boolean rated = conversation.csatShowStatus == CsatInfo.ShowStatus.SHOWN;
        // Sent when the conversation has just left OPEN, or when it is not open and already rated.
        // For example, a conversation closed earlier (wasOpen false) that has a csat gets this
        // broadcast again on every push, while one with no csat gets none.
        if ((wasOpen || rated) && !ConversationStatus.OPEN.name().equals(conversation.state)) {
            Bundle extras = new Bundle();
            extras.putString("CONVERSATION_TARGET_ID", conversation.targetId);
            extras.putString("CONVERSATION_ID", conversation.conversationId);
            // parse always stores state as a ConversationStatus name, so valueOf succeeds for its
            // output; the ordinal follows the enum's fixed order, CLOSE being 1 and LOCKED 2.
            extras.putInt("CONVERSATION_STATE", ConversationStatus.valueOf(conversation.state).ordinal());
            extras.putInt("CONVERSATION_SHOWED_CSAT", conversation.csatShowStatus.getValue());
            extras.putString("CONVERSATION_ASSIGNED_AGENT", conversation.getAssignedAgentId());
            LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_CSAT_CONVERSATION", extras);
        }
    }

    /**
     * {"body":{"conversations":[{…, "dialogs":[{…}]}]}}; a dialog in a state this side does not
     * know is left out. Returns null when the notification cannot be read; the error is logged.
     */
    @Override
    protected List<ConversationData> parse(JSONObject jsonObject) {
        try {
            List<ConversationData> conversations = new ArrayList<>();
            // A missing body or conversations array throws JSONException, caught below, so the
            // whole notification yields null.
            JSONArray array = jsonObject.getJSONObject("body").getJSONArray("conversations");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ConversationData conversation = new ConversationData();
                // conversationId and state are required. A state that is not a ConversationStatus
                // name makes valueOf throw IllegalArgumentException, also caught, which drops
                // every conversation in the push; an unknown dialog state only drops that dialog.
                conversation.conversationId = json.getString("conversationId");
                conversation.brandId = json.optString("brandId");
                // When targetId is absent it falls back to the brand id.
                conversation.targetId = json.optString("targetId", conversation.brandId);
                conversation.state = ConversationStatus.valueOf(json.getString("state")).name();
                // ttrType falls back to NORMAL when absent, but an unknown name throws like an
                // unknown state.
                conversation.ttrType = TtrType.valueOf(json.optString("ttrType", TtrType.NORMAL.name()));
                conversation.closeReason = closeReason(json);
                // -1 marks an absent request id, end timestamp or unread count; an absent start
                // timestamp becomes 0.
                conversation.requestId = json.optLong("requestId", -1);
                conversation.startTimestamp = json.optLong("startTimestamp");
                conversation.endTimestamp = json.optLong("endTimestamp", -1);
                conversation.unreadMessages = json.optInt("unreadMessages", -1);
                // isNull is true both for an explicit JSON null and for a missing key, so either
                // gives a null agent.
                conversation.assignedAgentId = json.isNull("assignedAgentId") ? null : json.optString("assignedAgentId");
                // Any non-null csat value counts as SHOWN; its contents are not read.
                conversation.csatShowStatus = json.isNull("csat") ? CsatInfo.ShowStatus.NOT_SHOWN : CsatInfo.ShowStatus.SHOWN;
                JSONArray dialogs = json.optJSONArray("dialogs");
                // A missing dialogs array leaves the conversation with no dialogs.
                for (int j = 0; dialogs != null && j < dialogs.length(); j++) {
                    JSONObject dialogJson = dialogs.getJSONObject(j);
                    DialogData dialog = new DialogData();
                    dialog.dialogId = dialogJson.getString("dialogId");
                    dialog.conversationId = conversation.conversationId;
                    dialog.dialogType = DialogType.parse(dialogJson.optString("dialogType"));
                    // channelType falls back to MESSAGING when absent.
                    dialog.channelType = Channel.ChannelType.parse(dialogJson.optString("channelType", "MESSAGING"));
                    dialog.state = DialogAction.parse(dialogJson.optString("state"));
                    // Only the OPEN action counts as open; every other known action is stored as
                    // not open.
                    dialog.isOpen = dialog.state == DialogAction.OPEN;
                    dialog.closeReason = closeReason(dialogJson);
                    dialog.startTimestamp = dialogJson.optLong("startTimestamp");
                    dialog.endTimestamp = dialogJson.optLong("endTimestamp", -1);
                    dialog.lastSequence = dialogJson.optInt("lastSequence", -1);
                    if (dialog.state != null) {
                        conversation.dialogs.add(dialog);
                    }
                }
                conversations.add(conversation);
            }
            return conversations;
        } catch (JSONException | IllegalArgumentException e) {
            Logger.INSTANCE.error("ConversationChangeNotificationHandler", ErrorCode.ERR_00000056, "Error parsing JSON", e);
            return null;
        }
    }

    /**
     * A close reason this side does not know (such as the agent's) is none.
     */
    private static CloseReason closeReason(JSONObject json) {
        // Compares the closeReason text exactly against each CloseReason name, so a value that
        // differs only in case also yields null.
        for (CloseReason reason : CloseReason.values()) {
            if (reason.name().equals(json.optString("closeReason"))) {
                return reason;
            }
        }
        return null;
    }
}
