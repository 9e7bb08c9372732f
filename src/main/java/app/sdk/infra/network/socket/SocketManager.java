package app.sdk.infra.network.socket;

import app.sdk.infra.log.Logger;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.infra.network.socket.ResponseParser;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests over the open socket of their url and routes what comes back: a message with a
 * "reqId" to that request, any other to the handler registered for its "type". The listeners in
 * SocketRegistry hear the socket open (OPEN), fail (ERROR) and close (onDisconnected).
 */
public class SocketManager {

    private static final String TAG = "SocketManager";
    private static final SocketManager INSTANCE = new SocketManager();

    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<Long, BaseRequest<?, ?>> pendingRequests = new ConcurrentHashMap<>();
    private final Map<String, ResponseParser<?, ?>> handlers = new ConcurrentHashMap<>();

    public static SocketManager getInstance() {
        return INSTANCE;
    }

    /**
     * With no socket open at the request's url, the request is lost at once.
     */
    public void send(BaseRequest<?, ?> request) {
        String url = request.getSocketUrl();
        WebSocket socket = url != null ? sockets.get(url) : null;
        if (socket == null) {
            Logger.INSTANCE.warn(TAG, request.getName() + " " + request.getRequestId() + ": no open socket for " + url);
            request.onLost();
            return;
        }
        String message = request.buildMessage();
        pendingRequests.put(request.getRequestId(), request);
        Logger.INSTANCE.debug(TAG, "Sending " + request.getName() + " " + request.getRequestId());
        if (!socket.send(message)) {
            pendingRequests.remove(request.getRequestId());
            request.onLost();
        }
    }

    /**
     * Messages without a request id and of the handler's type go to the handler.
     */
    public void registerHandler(ResponseParser<?, ?> handler) {
        handlers.put(handler.getMessageType(), handler);
    }

    public void connect(String url) {
        client.newWebSocket(new Request.Builder().url(url).build(), new SocketListener(url));
    }

    private void onMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            Logger.INSTANCE.error(TAG, "Unreadable socket message", e);
            return;
        }
        String type = message.isNull("type") ? null : message.optString("type");
        if (message.has("reqId")) {
            BaseRequest<?, ?> request = pendingRequests.remove(message.optLong("reqId"));
            if (request == null) {
                Logger.INSTANCE.warn(TAG, "Reply " + type + " to no pending request: " + message.optLong("reqId"));
                return;
            }
            request.onReply(type, message);
            return;
        }
        ResponseParser<?, ?> handler = type != null ? handlers.get(type) : null;
        if (handler == null) {
            Logger.INSTANCE.debug(TAG, "No handler for " + type);
            return;
        }
        handler.dispatch(type, message, null);
    }

    /**
     * The socket at url is gone: its pending requests are lost.
     */
    private void onSocketGone(String url) {
        sockets.remove(url);
        Iterator<BaseRequest<?, ?>> iterator = pendingRequests.values().iterator();
        while (iterator.hasNext()) {
            BaseRequest<?, ?> request = iterator.next();
            if (url.equals(request.getSocketUrl())) {
                iterator.remove();
                request.onLost();
            }
        }
    }

    private class SocketListener extends WebSocketListener {

        private final String url;

        SocketListener(String url) {
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(url, webSocket);
            SocketRegistry.getInstance().notifyStateChanged(url, SocketState.OPEN);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            SocketManager.this.onMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onSocketGone(url);
            SocketRegistry.getInstance().notifyDisconnected(url, reason, code);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.INSTANCE.warn(TAG, "Socket failure at " + url, t);
            onSocketGone(url);
            SocketRegistry.getInstance().notifyStateChanged(url, SocketState.ERROR);
        }
    }
}
