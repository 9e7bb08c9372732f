package com.evdedex.infra.messaging_ui;

/**
 * The layouts of the conversation's child screens.
 */
public final class Layouts {
    public static final int FEEDBACK = R.layout.conversation_feedback;
    public static final int CAPTION_PREVIEW = R.layout.caption_preview;
    public static final int secured_form_fragment = R.layout.secured_form_fragment;
    public static final int full_image_fragment = R.layout.full_image_fragment;

    private Layouts() {
    }
}
