package com.evdedex.infra.messaging_ui;

/**
 * The configurable colours of the conversation's child screens (RuntimeConfig).
 */
public final class Colors {
    public static final int FEEDBACK_TITLE = R.color.feedback_title;
    public static final int FEEDBACK_QUESTION = R.color.feedback_question;
    public static final int FEEDBACK_SUBTITLE = R.color.feedback_subtitle;
    public static final int FEEDBACK_SUB = R.color.feedback_sub;
    public static final int AVATAR_TINT = R.color.avatar_tint;
    public static final int CAPTION_SEND_BUTTON = R.color.caption_send_button;
    public static final int CAPTION_TEXT = R.color.caption_text;
    public static final int CAPTION_HINT = R.color.caption_hint;

    private Colors() {
    }
}
