package com.evdedex.infra.messaging_ui;

/**
 * The menus of the conversation's child screens.
 */
public final class Menus {
    public static final int image_context_menu = R.menu.image_context_menu;

    private Menus() {
    }
}
