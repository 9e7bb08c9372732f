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

    /**
     * Raw JSON whose "runtimeConfigurationKeys" array names the resources RuntimeConfig may map.
     */
    public static final int CONFIGURATION_KEYS_JSON = R.raw.sdk_runtime_configuration_keys;
}
