package app.sdk.infra.resources;

import ui.resources.R;

/**
 * Boolean resources read through RuntimeConfig.getBooleanValue.
 */
public final class ConfigFlags {
    public static final int SHOW_OUTBOUND_MESSAGE = R.bool.show_outbound_message;

    private ConfigFlags() {
    }
}
