/*
 * Copies a long-pressed message's text straight to the clipboard through the callbacks. It keeps
 * no selection, never reports a pending action and leaves taps to the default, which does not
 * claim them.
 */
package com.evdedex.infra.messaging_ui.screen.conversation.behavior;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A long press copies the message's text.
 */
public class SimpleContextualBehavior extends ContextualBehavior {

    public SimpleContextualBehavior(ChatViewCallbacks callbacks, ArrayList<Bundle> state, boolean fileState) {
        super(callbacks, state, fileState);
    }

    @Override
    public boolean hasPendingAction() {
        return false;
    }

    @Override
    public void onLongPressed(String text, String filePath) {
        callbacks.copyToClipboard(text);
    }
}
