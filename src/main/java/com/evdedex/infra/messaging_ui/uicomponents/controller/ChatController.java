/*
 * Finds the message list in the root view and fills it from the session's conversation-rows query,
 * whose result is handed to the list. start registers a receiver for the messages-updated
 * broadcast that runs the same refresh; stop unregisters it. release also drops the list, after
 * which refresh and any late result do nothing.
 */
package com.evdedex.infra.messaging_ui.uicomponents.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.ChatMessageListRecyclerView;

import app.sdk.messaging.MessagingController;
import sdk.core.infra.BroadcastRegistrar;
import sdk.core.infra.ui.widgets.listeners.ConversationProvider;
import sdk.core.messaging.SessionManager;

/**
 * Feeds the conversation screen's list from the message store: once on start and on refresh, and
 * again each time the stored messages change while started.
 */
public class ChatController {
    private ChatMessageListRecyclerView messageList;
    private BroadcastRegistrar receiver;

    public ChatController(Activity activity, Resources resources, View rootView, ConversationProvider conversationProvider) {
        messageList = rootView.findViewById(R.id.message_list);
    }

    public void start(String brandId) {
        // Built once and reused, so repeated start and stop pairs register and unregister the same
        // receiver.
        if (receiver == null) {
            receiver = new BroadcastRegistrar.Builder().addAction("BROADCAST_MESSAGES_UPDATED")
                    .build((context, intent) -> refresh());
        }
        receiver.register();
        refresh();
    }

    public void stop() {
        if (receiver != null) {
            receiver.unregister();
        }
    }

    public void refresh() {
        MessagingController session = SessionManager.getInstance().getSession();
        if (session == null || messageList == null) {
            return;
        }
        session.messages.getConversationRows().setPostResultListener(rows -> {
            // Checked again inside the result because release may run before the query returns.
            if (messageList != null) {
                messageList.setRows(rows);
            }
        }).execute();
    }

    public void release() {
        stop();
        messageList = null;
    }
}
