package com.evdedex.infra.messaging_ui;

/**
 * The styles of the conversation's child screens.
 */
public final class Styles {
    public static final int dialog_theme = R.style.dialog_theme;

    private Styles() {
    }
}
