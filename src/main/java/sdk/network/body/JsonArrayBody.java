package sdk.network.body;

import org.json.JSONArray;

/**
 * A JSON array sent as the request body.
 */
public class JsonArrayBody extends HttpRequestBody {
  private final JSONArray json;

  public JsonArrayBody(JSONArray json) {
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
