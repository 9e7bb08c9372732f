package sdk.chat.api.request;

import app.sdk.infra.network.socket.ResponseCallback;
import sdk.chat.infra.network.socket.ResponseParser;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * One request sent over the socket at socketUrl. getData builds the message, which carries
 * getRequestId; the reply with that id goes to the parser createResponseParser gives, and then to
 * the callback.
 */
public abstract class BaseRequest<R, Q> {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private final long requestId = NEXT_ID.incrementAndGet();
    private final String socketUrl;
    private ResponseCallback<R> callback;

    public BaseRequest(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    protected abstract String getData();

    protected abstract String getRequestName();

    protected ResponseParser<R, Q> createResponseParser() {
        return getResponseParser();
    }

    protected ResponseParser<R, Q> getResponseParser() {
        return null;
    }

    public void setCallback(ResponseCallback<R> callback) {
        this.callback = callback;
    }

    /**
     * The message to send: getData, built now.
     */
    public final String buildMessage() {
        return getData();
    }

    public final String getName() {
        return getRequestName();
    }

    /**
     * The reply to this request arrived.
     */
    public final void onReply(String type, JSONObject message) {
        ResponseParser<R, Q> parser = createResponseParser();
        if (parser == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        parser.dispatch(type, message, callback);
    }

    /**
     * The request could not be sent, or the socket closed before its reply.
     */
    public final void onLost() {
        ResponseParser<R, Q> parser = createResponseParser();
        if (parser != null) {
            parser.dispatchLost(callback);
        } else if (callback != null) {
            callback.onFailure();
        }
    }
}
