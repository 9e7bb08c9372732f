package com.evdedex.infra.messaging_ui.screen.conversation.behavior;

import android.app.Activity;

/**
 * The activity now showing the conversation, or null.
 */
public interface ActivityProvider {
    Activity getActivity();
}
