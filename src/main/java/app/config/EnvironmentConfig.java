/*
 * Maps the selected environment, PRODUCTION by default, to a server host. ALPHA returns a fixed
 * string. QA and PRODUCTION read string resources through SdkCore's application context, which
 * must be available before getServerHost is called.
 */
package app.config;

import app.sdk.infra.SdkCore;
import ui.resources.R;

public class EnvironmentConfig {

    public enum Environment {
        PRODUCTION,     // PROD config
        ALPHA,          // ALPHA config
        QA
    }

    private Environment environment = Environment.PRODUCTION;

    /**
     * @return endpoint host address
     */
    public String getServerHost() {
        switch (environment) {
            case ALPHA:
                return "tags-alpha.example";
            case QA:
                return SdkCore.instance.getApplicationContext().getResources().getString(R.string.qa_server_host);
            case PRODUCTION:
            default:
                return SdkCore.instance.getApplicationContext().getResources().getString(R.string.production_server_host);
        }
    }

}
