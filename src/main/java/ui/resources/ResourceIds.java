package ui.resources;

/**
 * Resource id handed to the notification controller when a push message is handled.
 */
public final class ResourceIds {
    /**
     * Every push handled by SdkFacade.handlePushMessage passes this drawable to the notification
     * controller.
     */
    public static final int resourceId = R.drawable.ic_stat_chat;
}
