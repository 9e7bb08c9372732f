package app.sdk.infra.network.socket;

import app.sdk.infra.log.Logger;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.infra.network.socket.ResponseParser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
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
 * SocketRegistry hear the socket open (OPEN), fail (ERROR) and close (onDisconnected; a
 * certificate that fails its pins closes it with code 1200). A socket
 * closed here (disconnect) is gone at once: what it does afterwards reaches no listener.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";
    private static final SocketManager INSTANCE = new SocketManager();

    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> opening = new ConcurrentHashMap<>();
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

    /**
     * Opens the socket at url, each header written "Name: value"; with certificate pins
     * ("sha256/…"), the server's certificate must match one. A socket already open there is
     * announced as OPEN again; one still opening is left to finish.
     */
    public void connect(String url, List<String> headers, List<String> certificatePins) {
        if (sockets.containsKey(url)) {
            SocketRegistry.getInstance().notifyStateChanged(url, SocketState.OPEN);
            return;
        }
        if (opening.containsKey(url)) {
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        for (String header : headers) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                request.header(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        OkHttpClient socketClient = client;
        if (!certificatePins.isEmpty()) {
            String host = HttpUrl.parse(url.replaceFirst("^ws", "http")).host();
            CertificatePinner.Builder pinner = new CertificatePinner.Builder();
            for (String pin : certificatePins) {
                pinner.add(host, pin);
            }
            socketClient = client.newBuilder().certificatePinner(pinner.build()).build();
        }
        opening.put(url, socketClient.newWebSocket(request.build(), new SocketListener(url)));
    }

    /**
     * Closes the socket at url (open or opening); its pending requests are lost.
     */
    public void disconnect(String url) {
        WebSocket socket = sockets.remove(url);
        if (socket == null) {
            socket = opening.remove(url);
        }
        if (socket != null) {
            socket.close(1000, null);
        }
        failPending(url);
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
     * The socket at url is gone: its pending requests are lost. False when it was no longer the
     * socket of url (closed here, or replaced).
     */
    private boolean onSocketGone(String url, WebSocket socket) {
        if (!sockets.remove(url, socket) && !opening.remove(url, socket)) {
            return false;
        }
        failPending(url);
        return true;
    }

    private void failPending(String url) {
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
            if (!opening.remove(url, webSocket)) {
                return;
            }
            sockets.put(url, webSocket);
            SocketRegistry.getInstance().notifyStateChanged(url, SocketState.OPEN);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (sockets.get(url) == webSocket) {
                SocketManager.this.onMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (onSocketGone(url, webSocket)) {
                SocketRegistry.getInstance().notifyDisconnected(url, reason, code);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (!onSocketGone(url, webSocket)) {
                return;
            }
            Logger.INSTANCE.warn(TAG, "Socket failure at " + url, t);
            if (t instanceof SSLPeerUnverifiedException) {
                SocketRegistry.getInstance().notifyDisconnected(url, t.getMessage(), 1200);
            } else {
                SocketRegistry.getInstance().notifyStateChanged(url, SocketState.ERROR);
            }
        }
    }
}
