package sdk.network.body;

import org.json.JSONObject;

/**
 * A JSON object sent as the request body.
 */
public class JsonObjectBody extends HttpRequestBody {
  private final JSONObject json;

  public JsonObjectBody(JSONObject json) {
    this.json = json;
  }

  @Override
  public String getContentType() {
    return "application/json; charset=utf-8";
  }

  @Override
  public String getContent() {
    return json.toString();
  }
}
