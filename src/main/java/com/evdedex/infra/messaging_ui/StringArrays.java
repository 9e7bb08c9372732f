package com.evdedex.infra.messaging_ui;

/**
 * The text lists of the conversation's child screens.
 */
public final class StringArrays {
    public static final int STAR_DESCRIPTIONS = R.array.feedback_star_descriptions;

    private StringArrays() {
    }
}
