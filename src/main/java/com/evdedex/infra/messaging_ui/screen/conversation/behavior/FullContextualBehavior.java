/*
 * Selects messages for Copy and Share inside an action mode. A long press with no mode open clears
 * the shared selection list, adds the pressed message and starts the mode. Later taps toggle
 * messages in that same list and end the mode once it is empty. The mode's callback reads the list
 * for its title and menu. Ending the mode in any way clears the list and the file state, so
 * getState holds a selection only while a mode is open.
 */
package com.evdedex.infra.messaging_ui.screen.conversation.behavior;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.evdedex.infra.messaging_ui.R;

import java.util.ArrayList;

/**
 * A long press starts selecting messages in an action mode; taps then add or drop messages. Copy
 * copies the selected texts, one a line; Share shares the file when the one selected message is a
 * local file.
 */
public class FullContextualBehavior extends ContextualBehavior {
    /**
     * Menu item ids read in onActionItemClicked, where any id other than COPY is handled as Share.
     */
    private static final int COPY = 1;
    private static final int SHARE = 2;

    /**
     * Non-null only while the mode is open; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    public FullContextualBehavior(ChatViewCallbacks callbacks, ArrayList<Bundle> state, boolean fileState) {
        super(callbacks, state, fileState);
    }

    @Override
    public boolean hasPendingAction() {
        return actionMode != null;
    }

    @Override
    public void onLongPressed(String text, String filePath) {
        Activity activity = activityProvider != null ? activityProvider.getActivity() : null;
        // A long press while a mode is already open does nothing. Without an activity no mode
        // starts and the selection is left as it was.
        if (actionMode == null && activity != null) {
            state.clear();
            toggle(text, filePath);
            actionMode = activity.startActionMode(new Mode());
        }
    }

    @Override
    public boolean onPressed(String text, String filePath) {
        if (actionMode == null) {
            return false;
        }
        toggle(text, filePath);
        // Dropping the last selected message ends the mode, and onDestroyActionMode then clears
        // the state. Otherwise invalidate re-runs onPrepareActionMode to refresh the count and
        // Share.
        if (state.isEmpty()) {
            actionMode.finish();
        } else {
            actionMode.invalidate();
        }
        return true;
    }

    /**
     * A match needs both text and path, compared null-safely, so a text message and a file message
     * with the same words are separate entries. Removing inside the loop is harmless because the
     * method returns at once.
     */
    private void toggle(String text, String filePath) {
        for (Bundle item : state) {
            if (TextUtils.equals(item.getString("text"), text) && TextUtils.equals(item.getString("path"), filePath)) {
                state.remove(item);
                updateFileState();
                return;
            }
        }
        state.add(item(text, filePath));
        updateFileState();
    }

    /**
     * Rebuilt from the whole list after each change, so it stays true while any selected message
     * has a path.
     */
    private void updateFileState() {
        fileState = false;
        for (Bundle item : state) {
            fileState |= item.getString("path") != null;
        }
    }

    private class Mode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, COPY, Menu.NONE, android.R.string.copy);
            menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share_message);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(String.valueOf(state.size()));
            // Share shows only when exactly one message is selected and it is a file. In that case
            // state.get(0) in onActionItemClicked is that file, so its path is not null.
            menu.findItem(SHARE).setVisible(fileState && state.size() == 1);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == COPY) {
                ArrayList<String> texts = new ArrayList<>();
                for (Bundle selected : state) {
                    texts.add(selected.getString("text"));
                }
                callbacks.copyToClipboard(TextUtils.join("\n", texts));
            } else {
                callbacks.performFileAction(state.get(0).getString("path"), ChatViewCallbacks.FileAction.SHARE);
            }
            // Every item ends the mode, which clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            state.clear();
            fileState = false;
        }
    }
}
