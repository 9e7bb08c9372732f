/*
 * Sends GET with only the base class's timeout and list headers, and no body.
 */
package sdk.network.http;

/**
 * A GET request.
 */
public class DefaultHttpRequest extends HttpRequest {

  public DefaultHttpRequest(String url) {
    super(url);
  }

  @Override
  protected String getMethod() {
    return "GET";
  }
}
