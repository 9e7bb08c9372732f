package sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sdk.infra.Callback;
import sdk.network.http.HttpRequest;

/**
 * Runs HTTP requests over HttpURLConnection (HttpsURLConnection for https urls) on a background
 * thread. A 2xx response hands its body to onSuccess; any other status, or a failure to connect,
 * read or write, goes to onError. The callback runs on that background thread.
 */
public final class HttpClient {
  private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "HttpClient");
    thread.setDaemon(true);
    return thread;
  });

  private HttpClient() {
  }

  public static void execute(final HttpRequest request) {
    executor.execute(() -> run(request));
  }

  private static void run(HttpRequest request) {
    String body = null;
    Exception error = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
      request.writeTo(connection);
      int status = connection.getResponseCode();
      if (status >= 200 && status < 300) {
        body = read(connection.getInputStream());
      } else {
        // The error body becomes the message, so callers can look for the server's text in it.
        String errorBody = read(connection.getErrorStream());
        error = new IOException("HTTP " + status + ": " + errorBody);
      }
    } catch (Exception e) {
      error = e;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    Callback<String, Exception> callback = request.getCallback();
    if (callback == null) {
      return;
    }
    if (error == null) {
      callback.onSuccess(body);
    } else {
      callback.onError(error);
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }
}
