/*
 * Adds extra headers and an optional body to the base request; writeTo lets the base set method,
 * timeout and list headers first, then applies the extra headers and streams the body as UTF-8.
 */
package sdk.network.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import sdk.network.body.HttpRequestBody;

/**
 * A POST request with its own headers and a body.
 */
public class HttpPostRequest extends HttpRequest {
  private final Map<String, String> extraHeaders = new LinkedHashMap<>();
  private HttpRequestBody body;

  public HttpPostRequest(String url) {
    super(url);
  }

  /**
   * Kept apart from setHeaders, so either may be called first.
   */
  public void addHeader(String name, String value) {
    extraHeaders.put(name, value);
  }

  public void setBody(HttpRequestBody body) {
    this.body = body;
  }

  @Override
  protected String getMethod() {
    return "POST";
  }

  @Override
  public void writeTo(HttpURLConnection connection) throws IOException {
    super.writeTo(connection);
    // Applied after super.writeTo, so an extra header replaces a list header of the same name.
    for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    if (body != null) {
      byte[] content = body.getContent().getBytes(StandardCharsets.UTF_8);
      // Set after the extra headers, so the body's type wins over any Content-Type given to
      // addHeader.
      connection.setRequestProperty("Content-Type", body.getContentType());
      connection.setDoOutput(true);
      // The length counts UTF-8 bytes, not chars: "é" is one char but two bytes.
      connection.setFixedLengthStreamingMode(content.length);
      OutputStream out = connection.getOutputStream();
      try {
        out.write(content);
      } finally {
        out.close();
      }
    }
  }
}
