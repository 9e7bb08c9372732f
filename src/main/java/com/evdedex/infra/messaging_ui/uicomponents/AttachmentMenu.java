/*
 * Inflates the camera, gallery and document buttons and passes each click to one Listener method.
 * Visibility is its only state: toggle, called from the input's attach button, flips it, and hide
 * forces it off.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evdedex.infra.messaging_ui.R;

/**
 * The row of ways to attach a file, opened from the input's attach button.
 */
public class AttachmentMenu extends LinearLayout {

    public interface Listener {
        void onCameraClicked();

        void onDocumentClicked();

        void onGalleryClicked();
    }

    public AttachmentMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.attachment_menu, this, true);
    }

    /**
     * Each call replaces all three click listeners; until it is first called, the buttons have
     * none.
     */
    public void setListener(Listener listener) {
        findViewById(R.id.attach_camera).setOnClickListener(view -> listener.onCameraClicked());
        findViewById(R.id.attach_gallery).setOnClickListener(view -> listener.onGalleryClicked());
        findViewById(R.id.attach_document).setOnClickListener(view -> listener.onDocumentClicked());
    }

    public void toggle() {
        // Anything other than VISIBLE, including INVISIBLE, becomes VISIBLE.
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
