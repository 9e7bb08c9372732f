package app;

import ui.resources.R;

/**
 * String resources holding the server host of each environment EnvironmentConfig reads from
 * resources.
 */
public final class ServerHostResourceIds {
    public static final int QA_SERVER_HOST = R.string.qa_server_host;
    public static final int PRODUCTION_SERVER_HOST = R.string.production_server_host;
}
