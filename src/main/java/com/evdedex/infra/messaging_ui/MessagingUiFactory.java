package com.evdedex.infra.messaging_ui;

import sdk.core.messaging.SessionManager;

/**
 * The messaging screens' entry point. They can show once the SDK holds a session.
 */
public class MessagingUiFactory {
    private static final MessagingUiFactory INSTANCE = new MessagingUiFactory();

    private MessagingUiFactory() {
    }

    public static MessagingUiFactory getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return SessionManager.getInstance().getSession() != null;
    }
}
