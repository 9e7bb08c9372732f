package com.evdedex.infra.messaging_ui;

/**
 * The texts of the conversation's child screens.
 */
public final class Strings {
    public static final int AGENT_NAME_LABEL = R.string.feedback_agent_name_label;
    public static final int STAR_SELECTED_PREFIX = R.string.feedback_star_selected;
    public static final int FILE_ICON_DESCRIPTION = R.string.caption_file_icon;
    public static final int CAPTION_HINT = R.string.caption_hint;
    public static final int CAPTION_LABEL_TEXT = R.string.caption_label;
    public static final int FILE_CAPTION_HINT = R.string.caption_file_hint;
    public static final int IMAGE_CAPTION_HINT = R.string.caption_image_hint;
    public static final int NEW_USER_TITLE = R.string.new_user_title;
    public static final int NEW_USER_MESSAGE = R.string.new_user_message;
    public static final int OK_BUTTON = R.string.new_user_ok;
    public static final int secured_form_exit_title = R.string.secured_form_exit_title;
    public static final int secured_form_exit_message = R.string.secured_form_exit_message;
    public static final int secured_form_exit_abort = R.string.secured_form_exit_abort;
    public static final int secured_form_exit_cancel = R.string.secured_form_exit_cancel;
    public static final int quick_replies_description = R.string.quick_replies_description;

    private Strings() {
    }
}
