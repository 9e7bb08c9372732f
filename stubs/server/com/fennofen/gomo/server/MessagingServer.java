// Stand-in for the messaging service (its maker's servers cannot be had here): one HTTPS server on
// localhost, okhttp's MockWebServer with a Dispatcher that does the work. It serves the HTTP
// services the SDK finds through its domain lookup (every one of them is this server), the
// messaging socket (Messaging) and a control API for the agent's side. Written from the SDK's
// request classes in src/main/java; the README describes its paths.
package com.fennofen.gomo.server;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.fennofen.gomo.server.Messaging.object;

/**
 * Serves HTTPS on localhost from a PKCS12 key store and answers every request in one dispatch step
 * that holds the Messaging object's lock, so requests are handled one at a time and share its
 * state. route picks a handler by HTTP method and path pattern: service lookup and account
 * settings, file uploads, push registration, analytics and engagements, and the agent's control
 * actions, which it turns into events for the consumer's socket. Account state lives in memory per
 * account id and is built with defaults the first time an id is seen. A Messaging.Failure becomes
 * a JSON error with its own status, a JSON or runtime error becomes a 400, and an unmatched
 * request becomes a 404.
 */
public final class MessagingServer {
  /** The port of the SDK's server host setting (src/main/res/values/sdk_config.xml). */
  public static final int DEFAULT_PORT = 8443;
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final String[] SERVICES = {"asyncMessagingEnt", "tokenizer", "idp", "pusher", "acCdnDomain",
      "leCdnDomain", "loggos", "swift", "msgHist", "eventManager"};
  private static final String UNAUTH = "lpTag.taglets.unAuthMessaging";

  final Messaging messaging = new Messaging();
  private final MockWebServer server = new MockWebServer();
  private final Map<String, JSONObject> accounts = new HashMap<>();
  private final int port;
  private String androidConfig = "{}";

  public MessagingServer() {
    this(DEFAULT_PORT);
  }

  public MessagingServer(int port) {
    this.port = port;
  }

  /** Listens on localhost at the port, with the certificate the build made (target/server-tls). */
  public void start() throws IOException {
    Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    server.useHttps(sslContext().getSocketFactory(), false);
    server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return MessagingServer.this.dispatch(request);
      }
    });
    server.start(InetAddress.getByName("localhost"), port);
  }

  public void shutdown() throws IOException {
    server.shutdown();
  }

  public int getPort() {
    return server.getPort();
  }

  /** host:port, as the SDK's host setting and every service of the domain lookup name it. */
  public String getHost() {
    return "localhost:" + getPort();
  }

  /** Runs the server until the process is stopped: an optional port, else DEFAULT_PORT. */
  public static void main(String[] args) throws Exception {
    MessagingServer server = new MessagingServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    server.start();
    System.out.println("Messaging server at https://" + server.getHost());
    Thread.currentThread().join();
  }

  private static SSLContext sslContext() throws IOException {
    String path = System.getProperty("messaging.server.keystore", "target/server-tls/server.p12");
    try (InputStream in = new FileInputStream(path)) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, PASSWORD);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (FileNotFoundException e) {
      throw new IOException("No key store at " + path + ": the build makes it (mvn test-compile)", e);
    } catch (GeneralSecurityException e) {
      throw new IOException("Unusable key store " + path, e);
    }
  }

  private MockResponse dispatch(RecordedRequest request) {
    try {
      synchronized (messaging) {
        return route(request);
      }
    } catch (Messaging.Failure failure) {
      return json(failure.code, object("message", failure.getMessage()));
    } catch (JSONException | RuntimeException e) {
      return json(400, object("message", "Bad request: " + e.getMessage()));
    }
  }

  private MockResponse route(RecordedRequest request) throws JSONException {
    String method = request.getMethod();
    String path = request.getRequestUrl().encodedPath();
    byte[] bytes = request.getBody().readByteArray();
    String body = new String(bytes, StandardCharsets.UTF_8);
    String[] p;
    if ((p = match(path, "/api/account/([^/]+)/messaging")) != null && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
      return new MockResponse().withWebSocketUpgrade(messaging.connect(p[0], token(request)));
    }
    if ("GET".equals(method)) {
      if ((p = match(path, "/csdr/account/([^/]+)/service/baseURI.json")) != null) {
        JSONArray baseUris = new JSONArray();
        for (String service : SERVICES) {
          baseUris.put(object("service", service, "baseURI", getHost()));
        }
        return json(200, object("baseURIs", baseUris));
      }
      if ((p = match(path, "/api/account/([^/]+)/configuration/setting/accountproperties")) != null) {
        JSONArray properties = new JSONArray();
        JSONObject values = account(p[0]).getJSONObject("properties");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
          String key = keys.next();
          properties.put(object("id", key, "propertyValue", object("value", String.valueOf(values.get(key)))));
        }
        return json(200, properties);
      }
      if ((p = match(path, "/lptag/api/account/([^/]+)/configuration/applications/taglets/")) != null) {
        return json(200, object("features", object("Messaging.Auto_Messages", account(p[0]).get("autoMessages"))));
      }
      if (path.equals("/mobile/configuration/androidConfig.json")) {
        return json(200, androidConfig);
      }
      if ((p = match(path, "/api/account/([^/]+)/configuration/connectors")) != null) {
        return json(200, account(p[0]).get("connectors"));
      }
      if ((p = match(path, "/api/account/([^/]+)/app/([^/]+)/connectors")) != null) {
        account(p[0]).getJSONObject("appInstallIds").put(p[1], System.currentTimeMillis());
        return json(200, unauthConnectors(account(p[0])));
      }
      if (path.startsWith("/files/")) {
        byte[] file = messaging.files.get(path);
        if (file == null) {
          return json(404, object("message", "No file " + path));
        }
        return new MockResponse().setHeader("Content-Type", messaging.fileTypes.get(path)).setBody(new Buffer().write(file));
      }
      if ((p = match(path, "/forms/([^/]+)/([^/]+)")) != null) {
        // a secure form's page: it tells the app it is viewed, and its Submit gives the token the
        // consumer's submission carries
        String state = "android.onPCIMessage(JSON.stringify({state:'%s',token:'" + UUID.randomUUID()
            + "',gatewayDomain:'" + getHost() + "'}))";
        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body onload=\""
            + String.format(state, "viewed") + "\"><button onclick=\"" + String.format(state, "submit") + "\">Submit</button></body></html>");
      }
      if (path.equals("/control/conversations")) {
        return json(200, messaging.conversations());
      }
      if ((p = match(path, "/control/conversations/([^/]+)")) != null) {
        return json(200, messaging.conversationJson(p[0]));
      }
      if ((p = match(path, "/control/accounts/([^/]+)")) != null) {
        return json(200, account(p[0]));
      }
    }
    if ("PUT".equals(method)) {
      if (path.startsWith("/files/")) {
        Integer granted = messaging.uploads.get(path);
        if (granted == null) {
          return json(403, object("message", "No upload was granted for " + path));
        }
        if (bytes.length > granted) {
          return json(413, object("message", "The upload was granted " + granted + " bytes"));
        }
        messaging.uploads.remove(path);
        messaging.files.put(path, bytes);
        messaging.fileTypes.put(path, type(request));
        return json(201, object("relativePath", path));
      }
      if ((p = match(path, "/control/accounts/([^/]+)/(properties|connectors|engagements|autoMessages)")) != null) {
        account(p[0]).put(p[1], new JSONTokener(body).nextValue());
        return json(200, account(p[0]));
      }
      if (path.equals("/control/android-config")) {
        androidConfig = new JSONObject(body).toString();
        return json(200, androidConfig);
      }
    }
    if ("POST".equals(method)) {
      if ((p = match(path, "/api/account/([^/]+)/push/(register|unregister)")) != null) {
        return push(account(p[0]).getJSONObject("push"), p[1].equals("register"), new JSONObject(body));
      }
      if ((p = match(path, "/api/account/([^/]+)/analytics")) != null) {
        JSONObject report = new JSONObject(body);
        account(p[0]).getJSONArray("analytics").put(report);
        JSONArray events = report.optJSONArray("events");
        return json(200, object("accepted", events != null ? events.length() : 0));
      }
      if ((p = match(path, "/api/account/([^/]+)/events")) != null) {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        if (!authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
          return json(401, object("message", "A bearer token is required"));
        }
        JSONArray events = new JSONArray(body);
        for (int i = 0; i < events.length(); i++) {
          account(p[0]).getJSONArray("events").put(object("token", authorization.substring(7).trim(), "event", events.get(i)));
        }
        return json(200, object("accepted", events.length()));
      }
      if ((p = match(path, "/api/account/([^/]+)/app/([^/]+)/engagement")) != null) {
        return engagement(p[0], p[1], new JSONObject(body.isEmpty() ? "{}" : body));
      }
      if ((p = match(path, "/control/conversations/([^/]+)/([a-z-]+)")) != null) {
        return agent(p[0], p[1], request, bytes, body);
      }
    }
    return json(404, object("message", "No " + method + " " + path));
  }

  /** The account's state, made with its defaults on first use: any account id is served. */
  private JSONObject account(String id) throws JSONException {
    JSONObject account = accounts.get(id);
    if (account == null) {
      JSONObject properties = object("messaging.file.sharing.enabled", "true", "messaging.audio.sharing.enabled", "true",
          "messaging.android.sdk.analytics.enabled", "true", "messaging.sdk.event.manager.domain", getHost(),
          "le.site.cobrowse.controllerBotPreferredForSystemMessages", "false");
      JSONArray connectors = new JSONArray()
          .put(object("id", 1, "type", 1, "configuration", object("name", "authenticated, by password")))
          .put(object("id", 2, "type", 2, "configuration", object("name", "authenticated, by user name")))
          .put(object("id", 3, "type", 0, "configuration", object("name", "unauthenticated",
              "jsContext", UNAUTH, "jsMethodName", UNAUTH + ".lpUnauthFunction")));
      JSONArray engagements = new JSONArray().put(object("campaignId", "1", "engagementId", "1",
          "engagementRevision", "1", "status", "ACTIVE"));
      account = object("accountId", id, "properties", properties, "connectors", connectors, "autoMessages", false,
          "engagements", engagements, "push", new JSONObject(), "analytics", new JSONArray(),
          "events", new JSONArray(), "visitors", new JSONObject(), "appInstallIds", new JSONObject());
      accounts.put(id, account);
    }
    return account;
  }

  /** The connectors for unauthenticated consumers, which the app's monitoring asks for. */
  private static JSONArray unauthConnectors(JSONObject account) throws JSONException {
    JSONArray unauth = new JSONArray();
    JSONArray connectors = account.getJSONArray("connectors");
    for (int i = 0; i < connectors.length(); i++) {
      JSONObject configuration = connectors.getJSONObject(i).optJSONObject("configuration");
      if (configuration != null && UNAUTH.equals(configuration.optString("jsContext"))) {
        unauth.put(connectors.get(i));
      }
    }
    return unauth;
  }

  /** Keeps a registration by consumer (lpid) and app; removes it (or marks it, softDelete). */
  private static MockResponse push(JSONObject registrations, boolean register, JSONObject request) throws JSONException {
    String key = request.optString("lpid") + "/" + request.optString("appId");
    if (register) {
      if (request.optString("lpid").isEmpty() || request.optString("appId").isEmpty() || request.optString("pnToken").isEmpty()) {
        return json(400, object("message", "appId, lpid and pnToken are required"));
      }
      registrations.put(key, request.put("registeredAt", System.currentTimeMillis()));
      return json(200, request);
    }
    JSONObject registration = registrations.optJSONObject(key);
    if (registration == null || registration.optBoolean("deleted")) {
      return json(404, object("message", "Token not found"));
    }
    if (request.optBoolean("softDelete")) {
      registration.put("deleted", true);
    } else {
      registrations.remove(key);
    }
    return json(200, object("unregistered", key, "softDelete", request.optBoolean("softDelete")));
  }

  /**
   * The engagements of the account for a visitor: the first identity's sub names the visitor (and
   * the consumer, as a socket token does), else the app install. The visitor keeps its session.
   */
  private MockResponse engagement(String accountId, String appInstallId, JSONObject request) throws JSONException {
    JSONObject account = account(accountId);
    JSONArray identities = request.optJSONArray("identities");
    JSONObject identity = identities != null ? identities.optJSONObject(0) : null;
    String sub = identity != null ? identity.optString("sub") : "";
    String visitorKey = sub.isEmpty() ? "app:" + appInstallId : "sub:" + sub;
    JSONObject visitor = account.getJSONObject("visitors").optJSONObject(visitorKey);
    if (visitor == null) {
      visitor = object("visitorId", UUID.randomUUID().toString(), "sessionId", UUID.randomUUID().toString());
      account.getJSONObject("visitors").put(visitorKey, visitor);
    }
    visitor.put("pageVars", request.opt("pageVars")).put("sessionVars", request.opt("sessionVars"));
    Messaging.Conversation open = messaging.openConversation(accountId, messaging.consumerId(accountId, sub));
    JSONArray unauth = unauthConnectors(account);
    Object connectorId = unauth.length() > 0 ? unauth.getJSONObject(0).get("id") : null;
    JSONArray details = new JSONArray();
    JSONArray engagements = account.getJSONArray("engagements");
    for (int i = 0; i < engagements.length(); i++) {
      details.put(new JSONObject(engagements.getJSONObject(i).toString())
          .put("connectorId", String.valueOf(connectorId)).put("contextId", UUID.randomUUID().toString())
          .put("conversationId", open != null ? open.id : null));
    }
    return json(200, object("pageId", UUID.randomUUID().toString(), "sessionId", visitor.get("sessionId"),
        "visitorId", visitor.get("visitorId"), "engagementDetails", details));
  }

  /** The agent's side: each action becomes what the consumer's socket receives. */
  private MockResponse agent(String conversationId, String action, RecordedRequest request, byte[] bytes, String body)
      throws JSONException {
    JSONObject in = action.equals("file") || body.isEmpty() ? new JSONObject() : new JSONObject(body);
    switch (action) {
      case "join":
        return json(200, object("agentId", messaging.join(conversationId, in)));
      case "text":
        return event(conversationId, object("type", "ContentEvent", "contentType", "text/plain",
            "message", required(in, "text"), "quickReplies", in.opt("quickReplies")));
      case "structured":
        return event(conversationId, object("type", "RichContentEvent", "content", required(in, "content"),
            "quickReplies", in.opt("quickReplies")));
      case "secure-form":
        return event(conversationId, object("type", "ContentEvent", "contentType", "forms/secure-invitation",
            "message", object("invitationId", UUID.randomUUID().toString(),
                "formId", in.optString("formId", UUID.randomUUID().toString()), "title", required(in, "title"))));
      case "file": {
        String fileName = request.getRequestUrl().queryParameter("fileName");
        if (fileName == null || bytes.length == 0) {
          throw new Messaging.Failure(400, "A file needs ?fileName= and a body");
        }
        String path = messaging.newFilePath(messaging.conversationJson(conversationId).getString("brandId"), fileName);
        messaging.files.put(path, bytes);
        messaging.fileTypes.put(path, type(request));
        return event(conversationId, object("type", "ContentEvent", "contentType", "hosted/file",
            "message", object("fileName", fileName, "fileType", type(request), "relativeUrl", path)));
      }
      case "typing":
        return event(conversationId, object("type", "ChatStateEvent",
            "chatState", in.optBoolean("typing", true) ? "COMPOSING" : "ACTIVE"));
      case "read": {
        JSONArray sequences = in.has("sequences") ? in.getJSONArray("sequences") : messaging.unread(conversationId, false);
        if (sequences.length() == 0) {
          return json(200, object("sequenceList", sequences));
        }
        return event(conversationId, object("type", "AcceptStatusEvent", "status", "READ", "sequenceList", sequences));
      }
      case "close-dialog":
      case "close":
        messaging.close(conversationId);
        return json(200, messaging.conversationJson(conversationId));
      default:
        return json(404, object("message", "No agent action " + action));
    }
  }

  private MockResponse event(String conversationId, JSONObject content) throws JSONException {
    return json(200, messaging.agentEvent(conversationId, content));
  }

  private static Object required(JSONObject in, String name) {
    if (in.isNull(name)) {
      throw new Messaging.Failure(400, name + " is required");
    }
    return in.opt(name);
  }

  private static String type(RecordedRequest request) {
    String type = request.getHeader("Content-Type");
    return type != null ? type : "application/octet-stream";
  }

  /** The socket's consumer token: an Authorization bearer, or a token query parameter. */
  private static String token(RecordedRequest request) {
    String authorization = request.getHeader("Authorization");
    if (authorization != null && authorization.startsWith("Bearer ")) {
      return authorization.substring(7).trim();
    }
    return request.getRequestUrl().queryParameter("token");
  }

  private static String[] match(String path, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    String[] groups = new String[matcher.groupCount()];
    for (int i = 0; i < groups.length; i++) {
      groups[i] = matcher.group(i + 1);
    }
    return groups;
  }

  private static MockResponse json(int code, Object body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
        .setBody(body.toString());
  }
}
