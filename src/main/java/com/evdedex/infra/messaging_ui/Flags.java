package com.evdedex.infra.messaging_ui;

/**
 * The configurable switches of the conversation's child screens (RuntimeConfig).
 */
public final class Flags {
    public static final int AGENT_INFO_ENABLED = R.bool.feedback_agent_info_enabled;
    public static final int YES_NO_ENABLED = R.bool.feedback_yes_no_enabled;
    public static final int THANK_YOU_ENABLED = R.bool.feedback_thank_you_enabled;
    public static final int IMAGE_BUTTON_ENABLED = R.bool.caption_image_button_enabled;

    private Flags() {
    }
}
