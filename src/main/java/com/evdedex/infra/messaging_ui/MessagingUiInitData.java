package com.evdedex.infra.messaging_ui;

import sdk.core.infra.InitProperties;

/**
 * What the messaging UI is initialized with: the init properties (whose callback hears the
 * outcome), the SDK's version and the host app's configuration.
 */
public class MessagingUiInitData {
    final InitProperties initProperties;
    final String sdkVersion;
    final Object appConfig;

    public MessagingUiInitData(InitProperties initProperties, String sdkVersion, Object appConfig) {
        this.initProperties = initProperties;
        this.sdkVersion = sdkVersion;
        this.appConfig = appConfig;
    }

    public String getAccountId() {
        return initProperties.getAccountId();
    }
}
