package com.evdedex.infra.messaging_ui;

/**
 * The sizes the structured-content views read.
 */
public final class Dimens {
    public static final int quick_replies_row_margin = R.dimen.quick_replies_row_margin;

    private Dimens() {
    }
}
