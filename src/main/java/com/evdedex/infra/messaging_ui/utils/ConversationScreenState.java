package com.evdedex.infra.messaging_ui.utils;

/**
 * The conversation screen's state as the rest of the SDK sees it: started, paused, and whether it
 * is to be hidden when it next resumes.
 */
public final class ConversationScreenState {
    private static volatile boolean started;
    private static volatile boolean paused;
    private static volatile boolean shouldHide;

    private ConversationScreenState() {
    }

    public static void setStarted(boolean isStarted) {
        started = isStarted;
    }

    public static void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    public static boolean shouldHide() {
        return shouldHide;
    }

    public static void setShouldHide(boolean hide) {
        shouldHide = hide;
    }
}
