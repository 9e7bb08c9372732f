package com.evdedex.infra.messaging_ui.fragment;

/**
 * Marks the conversation screen to the views it hosts.
 */
public interface ConversationUiListener {
}
