package sdk.core.messaging.api.facade.listeners;

/**
 * Hears how a logout ended.
 */
public interface LogoutListener {
    void onLogoutSuccess();

    void onLogoutFailure();
}
