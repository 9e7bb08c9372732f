// Stand-in for the messaging service (its maker's servers cannot be had here): the messaging
// socket's protocol, written from the SDK's own request classes (sdk.chat.api.request and
// conversation.request), and the conversations, events, profiles and files it keeps in memory.
// MessagingServer serves it; the agent's side calls the public methods below.
package com.fennofen.gomo.server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Messaging {
  static final String STEP_UP_FAILURE = "Consumer step up failed. User already has open conversation";
  static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
  private static final Set<String> STORED = new HashSet<>(Arrays.asList("ContentEvent", "RichContentEvent", "AcceptStatusEvent"));

  /** A request the service refuses: its status code and text. */
  static final class Failure extends RuntimeException {
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** One conversation and its one dialog (MAIN, with the conversation's id). */
  static final class Conversation {
    final String id = UUID.randomUUID().toString();
    final String account;
    final long requestId;
    final long startTimestamp = System.currentTimeMillis();
    final Map<String, String> participants = new LinkedHashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    String consumerId;
    String state = "OPEN";
    String ttrType;
    String assignedAgentId;
    String closeReason;
    long endTimestamp = -1;
    JSONObject request;
    JSONObject csat;

    Conversation(String account, String consumerId, long requestId) {
      this.account = account;
      this.consumerId = consumerId;
      this.requestId = requestId;
      participants.put(consumerId, "CONSUMER");
    }

    boolean isOpen() {
      return "OPEN".equals(state);
    }
  }

  /** One open socket: the account it was opened for, its consumer and its subscriptions. */
  final class Client extends WebSocketListener {
    final String account;
    String consumerId;
    WebSocket socket;
    final Map<String, String> dialogSubscriptions = new HashMap<>();
    final Set<String> conversationSubscriptions = new HashSet<>();

    Client(String account, String consumerId) {
      this.account = account;
      this.consumerId = consumerId;
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
      synchronized (Messaging.this) {
        socket = webSocket;
        clients.add(this);
      }
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
      synchronized (Messaging.this) {
        handle(this, text);
      }
    }

    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
      webSocket.close(1000, null);
    }

    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
      synchronized (Messaging.this) {
        clients.remove(this);
      }
    }

    @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      onClosed(webSocket, 1006, String.valueOf(t));
    }
  }

  final Map<String, Conversation> conversations = new LinkedHashMap<>();
  final Map<String, JSONObject> profiles = new HashMap<>();
  final Map<String, String> consumers = new HashMap<>();
  final Map<String, Integer> uploads = new HashMap<>();
  final Map<String, byte[]> files = new HashMap<>();
  final Map<String, String> fileTypes = new HashMap<>();
  private final List<Client> clients = new ArrayList<>();

  /** The socket of a consumer: the one named by the token, or the account's anonymous one. */
  synchronized Client connect(String account, String token) {
    return new Client(account, consumerId(account, token == null ? "" : token));
  }

  synchronized String consumerId(String account, String token) {
    return consumers.computeIfAbsent(account + "\n" + token, key -> "consumer-" + UUID.randomUUID());
  }

  synchronized Conversation openConversation(String account, String consumerId) {
    for (Conversation conversation : conversations.values()) {
      if (conversation.account.equals(account) && conversation.consumerId.equals(consumerId) && conversation.isOpen()) {
        return conversation;
      }
    }
    return null;
  }

  private void handle(Client client, String text) {
    long id = -1;
    try {
      JSONObject request = new JSONObject(text);
      id = request.optLong("id", -1);
      JSONObject body = request.optJSONObject("body");
      handle(client, id, request.optString("type"), body != null ? body : new JSONObject());
    } catch (Failure failure) {
      reply(client, id, failure.code, "StringResponse", failure.getMessage());
    } catch (JSONException e) {
      reply(client, id, 400, "StringResponse", "Unreadable request: " + e.getMessage());
    } catch (RuntimeException e) {
      reply(client, id, 500, "StringResponse", "Server error: " + e);
    }
  }

  private void handle(Client client, long id, String type, JSONObject body) throws JSONException {
    switch (type) {
      case "cm.RequestConversation": {
        if (openConversation(client.account, client.consumerId) != null) {
          throw new Failure(400, "Consumer already has an open conversation");
        }
        Conversation conversation = new Conversation(client.account, client.consumerId, id);
        conversation.ttrType = body.optString("ttrType", "NORMAL");
        conversation.request = body;
        conversations.put(conversation.id, conversation);
        reply(client, id, 200, "cm.RequestConversationResponse", object("conversationId", conversation.id));
        changed(conversation);
        break;
      }
      case "ms.PublishEvent": {
        Conversation conversation = dialog(client, body);
        JSONObject event = body.optJSONObject("event");
        if (event == null || !(STORED.contains(event.optString("type")) || "ChatStateEvent".equals(event.optString("type")))) {
          throw new Failure(400, "Unknown event type");
        }
        if (!conversation.isOpen()) {
          throw new Failure(400, "Dialog is closed");
        }
        JSONObject published = record(conversation, client.consumerId, event, body.optString("eventId", null), body.opt("metadata"));
        reply(client, id, 200, "ms.PublishEventResponse",
            object("sequence", published.optInt("sequence", conversation.events.size() - 1)));
        push(conversation, published);
        break;
      }
      case "cm.UpdateConversationField": {
        Conversation conversation = conversation(client.account, body.optString("conversationId"));
        updateFields(client, conversation, body.optJSONArray("conversationField"));
        reply(client, id, 200, "StringResponse", "OK");
        changed(conversation);
        break;
      }
      case "cqm.SubscribeExConversations": {
        String subscriptionId = UUID.randomUUID().toString();
        client.conversationSubscriptions.add(subscriptionId);
        JSONArray states = body.optJSONArray("filterState");
        JSONArray mine = new JSONArray();
        for (Conversation conversation : conversations.values()) {
          if (conversation.account.equals(client.account) && conversation.consumerId.equals(client.consumerId)
              && (states == null || contains(states, conversation.state))) {
            mine.put(json(conversation, false));
          }
        }
        // the consumer's conversations come before the reply: a subscribed session is up to date
        if (mine.length() > 0) {
          notify(client, "cqm.ConversationChangeNotification", object("subscriptionId", subscriptionId, "conversations", mine));
        }
        reply(client, id, 200, "cqm.SubscribeExConversationsResponse", object("subscriptionId", subscriptionId));
        break;
      }
      case "ms.SubscribeMessagingEvents": {
        Conversation conversation = dialog(client, body);
        String subscriptionId = UUID.randomUUID().toString();
        client.dialogSubscriptions.put(conversation.id, subscriptionId);
        reply(client, id, 200, "GenericSubscribeResponse", object("subscriptionId", subscriptionId));
        int from = Math.max(0, body.isNull("fromSeq") ? 0 : body.optInt("fromSeq"));
        if (from < conversation.events.size()) {
          notify(client, "ms.MessagingEventNotification", object("subscriptionId", subscriptionId,
              "events", new JSONArray(conversation.events.subList(from, conversation.events.size()))));
        }
        break;
      }
      case "userprofile.GetUserProfile": {
        String profileId = body.optString("profileId");
        String userId = profileId.isEmpty() ? client.consumerId : profileId;
        JSONObject profile = profiles.get(userId);
        if (profile == null && !userId.equals(client.consumerId)) {
          throw new Failure(404, "No profile for " + profileId);
        }
        reply(client, id, 200, "userprofile.GetUserProfileResponse",
            new JSONObject(profile != null ? profile.toString() : "{}").put("userId", userId));
        break;
      }
      case "userprofile.SetUserProfile": {
        String userId = body.optString("userId").isEmpty() ? client.consumerId : body.optString("userId");
        if ("AGENT".equals(role(profiles.get(userId)))) {
          throw new Failure(403, "Cannot set an agent's profile");
        }
        profiles.put(userId, new JSONObject(body.toString()).put("userId", userId).put("participantType", "CONSUMER"));
        reply(client, id, 200, "StringResponse", "OK");
        break;
      }
      case "GetClock":
        reply(client, id, 200, "GetClockResponse", object("time", System.currentTimeMillis()));
        break;
      case "ms.GenerateURLForUpload": {
        String fileName = body.optString("fileName");
        int size = body.optInt("fileSize");
        if (fileName.isEmpty() || size <= 0 || size > MAX_FILE_SIZE) {
          throw new Failure(400, "A file needs a name and a size from 1 to " + MAX_FILE_SIZE + " bytes");
        }
        String path = newFilePath(client.account, fileName);
        uploads.put(path, size);
        reply(client, id, 200, ".ams.ms.BaseGenerateURL$Response", object("relativePath", path));
        break;
      }
      case "ms.GenerateURLForDownload": {
        String path = body.optString("fileId");
        if (!files.containsKey(path) || !path.startsWith("/files/" + client.account + "/")) {
          throw new Failure(404, "No file " + path);
        }
        reply(client, id, 200, ".ams.ms.BaseGenerateURL$Response", object("relativePath", path));
        break;
      }
      default:
        throw new Failure(400, "Unknown request type " + type);
    }
  }

  private void updateFields(Client client, Conversation conversation, JSONArray fields) throws JSONException {
    if (fields == null || fields.length() == 0) {
      throw new Failure(400, "No conversationField");
    }
    // a participant may change the conversation, and so may the consumer it steps up to
    boolean allowed = conversation.participants.containsKey(client.consumerId);
    for (int i = 0; i < fields.length(); i++) {
      JSONObject field = fields.getJSONObject(i);
      if ("ParticipantsChange".equals(field.optString("field")) && "ADD".equals(field.optString("type"))
          && "CONSUMER".equals(field.optString("role"))) {
        allowed |= field.optString("userId").equals(client.consumerId);
        Conversation open = openConversation(conversation.account, field.optString("userId"));
        if (open != null && open != conversation) {
          throw new Failure(400, STEP_UP_FAILURE);
        }
      }
    }
    if (!allowed) {
      throw new Failure(403, "Not a participant of " + conversation.id);
    }
    for (int i = 0; i < fields.length(); i++) {
      JSONObject field = fields.getJSONObject(i);
      switch (field.optString("field")) {
        case "TTRField":
          conversation.ttrType = field.optString("ttrType", conversation.ttrType);
          break;
        case "CSATRate":
          conversation.csat = object("ratingFrom", field.opt("ratingFrom"), "ratingTo", field.opt("ratingTo"),
              "status", field.opt("status"));
          break;
        case "DialogChange":
          if (!conversation.id.equals(field.optString("dialogId"))) {
            throw new Failure(404, "No dialog " + field.optString("dialogId"));
          }
          // falls through: the conversation's one dialog closes with it
        case "ConversationStateField":
          if (!"CLOSE".equals(field.optString("state", field.optString("conversationState")))) {
            throw new Failure(400, "Only closing is supported");
          }
          if (!conversation.isOpen()) {
            throw new Failure(400, "The conversation is already closed");
          }
          close(conversation, "CONSUMER");
          break;
        case "ParticipantsChange":
          String userId = field.optString("userId");
          if ("REMOVE".equals(field.optString("type"))) {
            conversation.participants.remove(userId);
          } else {
            conversation.participants.put(userId, field.optString("role"));
            if ("CONSUMER".equals(field.optString("role"))) {
              conversation.consumerId = userId;
              client.consumerId = userId;
            }
          }
          break;
        default:
          throw new Failure(400, "Unknown field " + field.optString("field"));
      }
    }
  }

  // ---- the agent's side

  /** The agent joins (or takes over) the conversation; the profile is kept for GetUserProfile. */
  synchronized String join(String conversationId, JSONObject profile) throws JSONException {
    Conversation conversation = openOrFail(conversationId);
    String agentId = profile.optString("userId", "agent-" + UUID.randomUUID());
    profiles.put(agentId, new JSONObject(profile.toString()).put("userId", agentId).put("participantType", "AGENT"));
    if (conversation.assignedAgentId != null) {
      conversation.participants.remove(conversation.assignedAgentId);
    }
    conversation.assignedAgentId = agentId;
    conversation.participants.put(agentId, "AGENT");
    changed(conversation);
    return agentId;
  }

  /** The assigned agent publishes an event; it reaches the dialog's subscribers. */
  synchronized JSONObject agentEvent(String conversationId, JSONObject content) throws JSONException {
    Conversation conversation = openOrFail(conversationId);
    if (conversation.assignedAgentId == null) {
      throw new Failure(409, "No agent has joined the conversation");
    }
    JSONObject event = record(conversation, conversation.assignedAgentId, content, UUID.randomUUID().toString(), null);
    push(conversation, event);
    return event;
  }

  /** The sequences of the other side's messages that this side has not read. */
  synchronized JSONArray unread(String conversationId, boolean byConsumer) {
    return unread(conversation(null, conversationId), byConsumer);
  }

  synchronized void close(String conversationId) {
    Conversation conversation = openOrFail(conversationId);
    close(conversation, "AGENT");
    changed(conversation);
  }

  synchronized String newFilePath(String account, String fileName) {
    try {
      return "/files/" + account + "/" + UUID.randomUUID() + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  synchronized JSONArray conversations() throws JSONException {
    JSONArray all = new JSONArray();
    for (Conversation conversation : conversations.values()) {
      all.put(json(conversation, true));
    }
    return all;
  }

  synchronized JSONObject conversationJson(String conversationId) throws JSONException {
    return json(conversation(null, conversationId), true);
  }

  // ---- state

  private Conversation conversation(String account, String conversationId) {
    Conversation conversation = conversations.get(conversationId);
    if (conversation == null || account != null && !conversation.account.equals(account)) {
      throw new Failure(404, "No conversation " + conversationId);
    }
    return conversation;
  }

  private Conversation openOrFail(String conversationId) {
    Conversation conversation = conversation(null, conversationId);
    if (!conversation.isOpen()) {
      throw new Failure(409, "The conversation is closed");
    }
    return conversation;
  }

  /** The dialog a request names (by dialogId, else conversationId), which the consumer is in. */
  private Conversation dialog(Client client, JSONObject body) {
    Conversation conversation = conversations.get(body.optString("dialogId"));
    if (conversation == null) {
      conversation = conversations.get(body.optString("conversationId"));
    }
    if (conversation == null || !conversation.account.equals(client.account)) {
      throw new Failure(404, "No dialog " + body.optString("dialogId"));
    }
    if (!conversation.participants.containsKey(client.consumerId)) {
      throw new Failure(403, "Not a participant of " + conversation.id);
    }
    return conversation;
  }

  /** Keeps the event with the dialog's next sequence; a chat state passes without one. */
  private JSONObject record(Conversation conversation, String originatorId, JSONObject content, String eventId,
                            Object metadata) throws JSONException {
    JSONObject event = object("dialogId", conversation.id, "conversationId", conversation.id, "originatorId", originatorId,
        "eventId", eventId, "serverTimestamp", System.currentTimeMillis(), "content", content, "metadata", metadata);
    if (STORED.contains(content.optString("type"))) {
      event.put("sequence", conversation.events.size());
      conversation.events.add(event);
    }
    return event;
  }

  private void close(Conversation conversation, String reason) {
    conversation.state = "CLOSE";
    conversation.closeReason = reason;
    conversation.endTimestamp = System.currentTimeMillis();
  }

  private JSONArray unread(Conversation conversation, boolean byConsumer) {
    int lastRead = -1;
    for (JSONObject event : conversation.events) {
      JSONObject content = event.optJSONObject("content");
      if (isConsumer(conversation, event) == byConsumer && "AcceptStatusEvent".equals(content.optString("type"))
          && "READ".equals(content.optString("status"))) {
        JSONArray sequences = content.optJSONArray("sequenceList");
        for (int i = 0; sequences != null && i < sequences.length(); i++) {
          lastRead = Math.max(lastRead, sequences.optInt(i));
        }
      }
    }
    JSONArray unread = new JSONArray();
    for (JSONObject event : conversation.events) {
      String type = event.optJSONObject("content").optString("type");
      if (isConsumer(conversation, event) != byConsumer && !"AcceptStatusEvent".equals(type)
          && event.optInt("sequence") > lastRead) {
        unread.put(event.optInt("sequence"));
      }
    }
    return unread;
  }

  private static boolean isConsumer(Conversation conversation, JSONObject event) {
    return "CONSUMER".equals(conversation.participants.get(event.optString("originatorId")))
        || event.optString("originatorId").equals(conversation.consumerId);
  }

  private static boolean contains(JSONArray array, String value) {
    for (int i = 0; i < array.length(); i++) {
      if (value.equals(array.optString(i))) {
        return true;
      }
    }
    return false;
  }

  private static String role(JSONObject profile) {
    return profile != null ? profile.optString("participantType") : null;
  }

  private JSONObject json(Conversation conversation, boolean withEvents) throws JSONException {
    JSONArray participants = new JSONArray();
    for (Map.Entry<String, String> participant : conversation.participants.entrySet()) {
      participants.put(object("id", participant.getKey(), "role", participant.getValue()));
    }
    JSONObject dialog = object("dialogId", conversation.id, "dialogType", "MAIN", "state", conversation.state,
        "assignedAgentId", conversation.assignedAgentId, "startTimestamp", conversation.startTimestamp,
        "endTimestamp", conversation.endTimestamp, "closeReason", conversation.closeReason,
        "lastSequence", conversation.events.size() - 1,
        "events", withEvents ? new JSONArray(conversation.events) : null);
    return object("conversationId", conversation.id, "brandId", conversation.account, "targetId", conversation.account,
        "consumerId", conversation.consumerId, "state", conversation.state, "ttrType", conversation.ttrType,
        "requestId", conversation.requestId, "startTimestamp", conversation.startTimestamp,
        "endTimestamp", conversation.endTimestamp, "closeReason", conversation.closeReason,
        "assignedAgentId", conversation.assignedAgentId, "unreadMessages", unread(conversation, true).length(),
        "csat", conversation.csat, "request", withEvents ? conversation.request : null,
        "participants", participants, "dialogs", new JSONArray().put(dialog));
  }

  // ---- sending

  /** The conversation's consumer hears the change on each of its conversation subscriptions. */
  private void changed(Conversation conversation) {
    for (Client client : clients) {
      if (client.account.equals(conversation.account) && client.consumerId.equals(conversation.consumerId)) {
        for (String subscriptionId : client.conversationSubscriptions) {
          try {
            notify(client, "cqm.ConversationChangeNotification", object("subscriptionId", subscriptionId,
                "conversations", new JSONArray().put(json(conversation, false))));
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
  }

  private void push(Conversation conversation, JSONObject event) {
    for (Client client : clients) {
      String subscriptionId = client.dialogSubscriptions.get(conversation.id);
      if (subscriptionId != null) {
        notify(client, "ms.MessagingEventNotification",
            object("subscriptionId", subscriptionId, "events", new JSONArray().put(event)));
      }
    }
  }

  private static void reply(Client client, long id, int code, String type, Object body) {
    client.socket.send(object("reqId", id, "code", code, "type", type, "body", body).toString());
  }

  private static void notify(Client client, String type, JSONObject body) {
    client.socket.send(object("type", type, "body", body).toString());
  }

  /** A JSON object of names and values in order; a null value leaves its name out. */
  static JSONObject object(Object... namesAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        object.put((String) namesAndValues[i], namesAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return object;
  }
}
