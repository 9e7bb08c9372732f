package com.evdedex.infra.messaging_ui;

/**
 * The images of the conversation's child screens.
 */
public final class Drawables {
    public static final int AVATAR_PLACEHOLDER = R.drawable.avatar_placeholder;
    public static final int STAR_FILLED = R.drawable.star_filled;
    public static final int STAR_EMPTY = R.drawable.star_empty;
    public static final int ICON_PDF = R.drawable.icon_pdf;
    public static final int ICON_DOCX = R.drawable.icon_docx;
    public static final int ICON_XLSX = R.drawable.icon_xlsx;
    public static final int ICON_PPTX = R.drawable.icon_pptx;
    public static final int ICON_DEFAULT = R.drawable.icon_file;

    private Drawables() {
    }
}
