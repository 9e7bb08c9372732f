/*
 * Outcome of a connectors fetch: the parsed connectors, or the failed request with its error.
 */
package app.sdk.monitoring.network.callbacks;

import app.sdk.monitoring.network.responses.ConnectorsResponse;

public interface ConnectorsCallback {
    void onSuccess(ConnectorsResponse response);

    void onFailure(ConnectorRequest request, Exception error);
}
