package app.sdk.monitoring.network.responses;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.sdk.monitoring.connectors.ConnectorItem;

/**
 * The connectors of a connectors fetch, read from a JSON array of objects that each hold an "id".
 */
public class ConnectorsResponse {
    private final List<ConnectorItem> connectors = new ArrayList<>();

    public ConnectorsResponse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            connectors.add(new ConnectorItem(array.getJSONObject(i).getString("id")));
        }
    }

    public List<ConnectorItem> getConnectors() {
        return connectors;
    }
}
