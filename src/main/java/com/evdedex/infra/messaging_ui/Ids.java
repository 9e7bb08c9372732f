package com.evdedex.infra.messaging_ui;

/**
 * The view and menu item ids the conversation's child screens find.
 */
public final class Ids {
    public static final int HEADER_LABEL = R.id.feedback_header;
    public static final int SUBHEADER_LABEL = R.id.feedback_subheader;
    public static final int FEEDBACK_LAYOUT = R.id.feedback_layout;
    public static final int AGENT_INFO = R.id.feedback_agent_info;
    public static final int AGENT_AVATAR = R.id.feedback_agent_avatar;
    public static final int AGENT_NAME = R.id.feedback_agent_name;
    public static final int AGENT_NAME_TEXT = R.id.feedback_agent_name_text;
    public static final int STARS_LAYOUT = R.id.feedback_stars;
    public static final int STAR_1 = R.id.feedback_star_1;
    public static final int STAR_2 = R.id.feedback_star_2;
    public static final int STAR_3 = R.id.feedback_star_3;
    public static final int STAR_4 = R.id.feedback_star_4;
    public static final int STAR_5 = R.id.feedback_star_5;
    public static final int QUESTION_TEXT = R.id.feedback_question_text;
    public static final int YES_NO_CONTAINER = R.id.feedback_yes_no;
    public static final int YES_BUTTON = R.id.feedback_yes;
    public static final int NO_BUTTON = R.id.feedback_no;
    public static final int SUBMIT_BUTTON = R.id.feedback_submit;
    public static final int THANK_YOU = R.id.feedback_thank_you;
    public static final int SKIP_BUTTON = R.id.feedback_skip;
    public static final int PREVIEW_IMAGE = R.id.caption_preview_image;
    public static final int FILE_NAME = R.id.caption_file_name;
    public static final int IMAGE_SWITCHER = R.id.caption_image_switcher;
    public static final int CAPTION_LABEL = R.id.caption_label;
    public static final int CAPTION_EDIT = R.id.caption_edit;
    public static final int SEND_BUTTON = R.id.caption_send;
    public static final int IMAGE_BUTTON = R.id.caption_image_button;
    public static final int secured_form_web_view = R.id.secured_form_web_view;
    public static final int full_image_view = R.id.full_image_view;
    public static final int full_image_loading = R.id.full_image_loading;
    public static final int menu_item_share = R.id.menu_item_share;
    public static final int menu_item_image = R.id.menu_item_image;
    public static final int menu_item_other = R.id.menu_item_other;
    public static final int quick_replies_container = R.id.quick_replies_container;

    private Ids() {
    }
}
