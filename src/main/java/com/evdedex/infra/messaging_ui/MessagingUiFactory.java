package com.evdedex.infra.messaging_ui;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;

import app.auth.AuthParams;
import app.callbacks.CompletionCallback;
import app.callbacks.FailureCallback;
import app.db.DatabaseHelper;
import app.sdk.infra.Callback;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.MessagingController;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.SessionType;
import sdk.core.messaging.SessionManager;

/**
 * The messaging UI: initialized with the host app's ids, it makes the conversation screen, and
 * logout wipes what the SDK keeps.
 */
public class MessagingUiFactory {
    private static final MessagingUiFactory INSTANCE = new MessagingUiFactory();

    private volatile MessagingUiInitData initData;

    private MessagingUiFactory() {
    }

    public static MessagingUiFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the init data and reports completion to the callback of its init properties.
     */
    public void init(Context context, MessagingUiInitData initData) {
        this.initData = initData;
        FailureCallback callback = initData.initProperties.getFailureCallback();
        if (callback != null) {
            callback.onComplete();
        }
    }

    public boolean isInitialized() {
        return initData != null;
    }

    public MessagingUiInitData getInitData() {
        return initData;
    }

    /**
     * The conversation screen of the brand, shown inside the host app. When it, or the screen
     * restored in its place, closes for good (not for a configuration change) the host hears
     * LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION (ConversationFragment.onDestroy).
     */
    public Fragment getConversationFragment(String brandId, AuthParams authParams, ConversationViewParams viewParams) {
        return ConversationFragment.newInstance(brandId, authParams, viewParams, true);
    }

    /**
     * Unregisters the app's push token, then closes the account's connection and deletes the
     * SDK's database and settings. With delayPush the logout completes at once and the
     * unregistration goes on alone.
     */
    public void logout(final Context context, MessagingUiInitData data, boolean delayPush, SessionType sessionType,
                       final CompletionCallback callback) {
        initData = null;
        final String accountId = data.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            callback.onError(new IllegalArgumentException("No account to log out of"));
            return;
        }
        SessionManager.getInstance().init(context, accountId, data.initProperties.getEnvironmentDetails());
        final MessagingController controller = SessionManager.getInstance().getMessagingController();
        controller.unregisterPushToken(accountId, data.initProperties.getAppId(), sessionType, new Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                if (!delayPush) {
                    clear(context, controller, accountId);
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                if (!delayPush) {
                    clear(context, controller, accountId);
                    callback.onError(error);
                }
            }
        });
        if (delayPush) {
            clear(context, controller, accountId);
            callback.onSuccess();
        }
    }

    private static void clear(Context context, MessagingController controller, String accountId) {
        controller.scheduleDisconnect(accountId, 0);
        SessionManager.getInstance().clear();
        context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        SettingsStore.getInstance().clear();
    }
}
