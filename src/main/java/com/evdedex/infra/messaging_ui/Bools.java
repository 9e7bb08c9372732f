package com.evdedex.infra.messaging_ui;

/**
 * The secure form's display switches.
 */
public final class Bools {
    public static final int is_dark_mode = R.bool.is_dark_mode;
    public static final int web_view_force_dark = R.bool.web_view_force_dark;

    private Bools() {
    }
}
