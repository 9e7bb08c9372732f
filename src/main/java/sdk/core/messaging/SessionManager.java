package sdk.core.messaging;

import android.content.Context;
import android.text.TextUtils;

import app.config.EnvironmentConfig;
import app.sdk.infra.SdkCore;
import app.sdk.messaging.MessagingController;

/**
 * Holds the messaging controller of the account the SDK was initialized for. The getters are one
 * call under the names its callers use; each gives null before init.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private volatile MessagingController controller;
    private volatile String accountId;
    private volatile Context context;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the controller of the account; a later init for another account (or app context)
     * replaces it, one for the same keeps it (with its connections), and one without an account
     * makes none. The SDK core gets the context first, as the controller's stores read the settings
     * through it.
     */
    public void init(Context context, String accountId, EnvironmentConfig environment) {
        SdkCore.instance.init(context);
        if (TextUtils.isEmpty(accountId)
                || controller != null && accountId.equals(this.accountId) && context.getApplicationContext() == this.context) {
            return;
        }
        this.context = context.getApplicationContext();
        controller = new MessagingController(this.context, accountId);
        this.accountId = accountId;
    }

    /**
     * Forgets the controller (logout); the next init creates a new one.
     */
    public void clear() {
        controller = null;
        accountId = null;
        context = null;
    }

    public MessagingController getSession() {
        return controller;
    }

    public MessagingController getController() {
        return controller;
    }

    public MessagingController getMessaging() {
        return controller;
    }

    public MessagingController getMessagingController() {
        return controller;
    }
}
