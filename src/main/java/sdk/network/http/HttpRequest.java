package sdk.network.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import app.sdk.infra.Callback;

/**
 * A request that HttpClient runs: the url, the method, an optional timeout, the headers and the
 * callback that gets the response body or the error.
 */
public abstract class HttpRequest {
  private final String url;
  private int timeout;
  private List<String> headers;
  private Callback<String, Exception> callback;

  protected HttpRequest(String url) {
    this.url = url;
  }

  /**
   * Connect and read timeout in milliseconds. 0, the default, waits without limit.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Each entry is one header written as "Name: value".
   */
  public void setHeaders(List<String> headers) {
    this.headers = headers;
  }

  public void setCallback(Callback<String, Exception> callback) {
    this.callback = callback;
  }

  public String getUrl() {
    return url;
  }

  public Callback<String, Exception> getCallback() {
    return callback;
  }

  protected abstract String getMethod();

  /**
   * Sets the method, the timeout and the headers on the connection. Subclasses add their own
   * headers and write their body.
   */
  public void writeTo(HttpURLConnection connection) throws IOException {
    connection.setRequestMethod(getMethod());
    if (timeout > 0) {
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
    }
    if (headers != null) {
      for (String header : headers) {
        int colon = header != null ? header.indexOf(':') : -1;
        if (colon > 0) {
          connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
      }
    }
  }
}
