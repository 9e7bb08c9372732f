/*
 * Handles pushed ms.MessagingEventNotification batches. A batch is parsed into a PushEventBatch,
 * and its events are added through the controller's dialog store to the dialog named by the first
 * event. Once that succeeds, each chat state event from someone other than the dialog target's
 * originator becomes a typing signal. The signal is sent both as a local broadcast and through the
 * controller's callbacks. Other event types are passed to the dialog store but get no further
 * handling here.
 */
package messaging.notification;

import android.os.Bundle;

import com.evdedex.infra.utils.LocalBroadcast;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ChatStateMessage.ChatStateEventType;
import sdk.chat.api.model.event.PushEvent;
import sdk.chat.api.model.event.PushEventBatch;
import app.sdk.infra.Callback;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.model.chat.ChatState;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.messaging.MessagingController;
import app.ams.connection.Dialog;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingEventNotificationHandler extends ResponseParser<PushEventBatch, BaseRequest<?, ?>> {

    private MessagingController controller;

    public MessagingEventNotificationHandler(MessagingController mcontroller) {
        controller = mcontroller;
    }

    @Override
    public String getMessageType() {
        return "ms.MessagingEventNotification";
    }

    public final MessagingController getController() {
        return controller;
    }

    public static final Companion Companion = new Companion(null);

    @Override
    protected boolean handle(PushEventBatch event) {
        // An empty batch is consumed without touching the dialog store; without this check, get(0)
        // below would throw.
        if (event.getEvents().isEmpty()) {
            return true;
        }
        // The whole batch is filed under the first event's dialog id; the other events' ids are
        // not compared with it.
        final String dialogId = event.getEvents().get(0).dialogId;
        // The open and active flags are read from the tracker before the events are added, and
        // passed along with them.
        boolean isOpen = controller.getDialogTracker().isOpen(dialogId);
        boolean isActive = controller.getDialogTracker().isActive(dialogId);

        controller.dialogs.addEvents(dialogId, event.getEvents(), isOpen, isActive, new Callback<Dialog, Exception>() {
            @Override
            public void onError(Exception exc) {
            }

            @Override
            public void onSuccess(Dialog res) {
                // Resolved once per batch from the returned dialog's target id, then compared with
                // each event's originator.
                String AgentID = MessagingEventNotificationHandler.this.getController().getOriginatorId(res.getTargetId());
                for (PushEvent iterator : event.getEvents()) {
                    Logger.INSTANCE.debug("MessagingEventNotificationHandler", "saving message in dialog " + dialogId);
                    ChatStateEventType eventType = iterator.content.type;
                    // Events with no content type are skipped.
                    if (eventType == null) {
                        continue;
                    }
                    switch (eventType) {
                        case ChatStateEvent:
                            // Typing updates from the originator resolved for this dialog's target are ignored
                            if (!Objects.equals(iterator.originatorId, AgentID)) {
                                ChatState chatState = iterator.content.chatState;
                                // Only COMPOSING means typing; any other state, or a missing one,
                                // sends false.
                                boolean isTyping = chatState != null ? (chatState == ChatState.COMPOSING) : false;
                                Bundle bundle = new Bundle();

                                bundle.putBoolean("is_typing", isTyping);
                                bundle.putString("originator_id", iterator.originatorId);


                                // The broadcast and the callback carry the same flag; only the
                                // broadcast also carries the sender's id.
                                LocalBroadcast.sendBroadcast("agent_typing", bundle);
                                MessagingEventNotificationHandler.this.getController().callbacks.onAgentTyping(isTyping);
                                break;

                            }

                            break;

                    }
                }

            }
        });
        return true;

    }

    @Override
    protected PushEventBatch parse(JSONObject jsonObject) {
        PushEventBatch event = null;
        try {
            event = new PushEventBatch(jsonObject);
        } catch (JSONException e) {
            Logger.INSTANCE.error("MessagingEventNotificationHandler", ErrorCode.ERR_00000056, "Error parsing JSON", e);
        }
        // A parse failure is logged and gives null rather than an exception.
        return event;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
