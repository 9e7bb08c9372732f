package com.evdedex.infra.messaging_ui.screen.conversation.behavior;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * What a long press on a message does. The state is the messages taken so far (each a Bundle with
 * its "text" and, for a local file, its "path"); the file state tells whether one of them is a file.
 * Both are kept across the screen's recreation.
 */
public abstract class ContextualBehavior {
    protected final ChatViewCallbacks callbacks;
    protected final ArrayList<Bundle> state;
    protected boolean fileState;
    protected ActivityProvider activityProvider;

    protected ContextualBehavior(ChatViewCallbacks callbacks, ArrayList<Bundle> state, boolean fileState) {
        this.callbacks = callbacks;
        this.state = state != null ? state : new ArrayList<>();
        this.fileState = fileState;
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public ArrayList<Bundle> getState() {
        return state;
    }

    public boolean getFileState() {
        return fileState;
    }

    /**
     * True while an action on messages is under way, so a tap on a file does not open it.
     */
    public abstract boolean hasPendingAction();

    public abstract void onLongPressed(String text, String filePath);

    /**
     * A tap on a message; true when the behavior took it.
     */
    public boolean onPressed(String text, String filePath) {
        return false;
    }

    protected static Bundle item(String text, String filePath) {
        Bundle item = new Bundle();
        item.putString("text", text);
        item.putString("path", filePath);
        return item;
    }
}
