/*
 * Registers a device for push notifications by POSTing a JSON body to the given URL and reports
 * the outcome to an optional callback. execute builds the body through the overridable buildBody,
 * logs it with the jwt masked, and sends it via HttpClient. The HTTP callback forwards to this
 * object's own onError and onSuccess, so a subclass can replace both the body and the result
 * handling. A reply with a non-empty "pnToken" counts as success; everything else goes through
 * onError, which wraps the cause.
 */
package sdk.network.requests;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.body.JsonObjectBody;
import sdk.network.http.HttpPostRequest;

public class PushRequest implements Request {

    private String url;
    String lpid;
    String appId;
    private String pnToken;
    private String jwt;
    String platform;
    String authType;
    private List<String> headers;
    /**
     * No constructor or setter changes deviceId, so every body sends this same value.
     */
    private String deviceId = "12345678";

    /**
     * Protected so subclasses can report results. It stays null until setCallback is called, and
     * each use checks for null.
     */
    protected Callback<Void, Exception> callback;

    public PushRequest(String url, String lpid, String appId,
                       String pnToken, String jwt, String platform, String authType, List<String> headers) {
        this.url = url;
        this.pnToken = pnToken;
        this.lpid = lpid;
        this.appId = appId;
        this.jwt = jwt;
        this.platform = platform;
        this.authType = authType;
        this.headers = headers;
    }

    /**
     * Overridden by subclasses. The two outbound messaging flags are always true. Android's
     * JSONObject.put drops a key whose value is null, so a null jwt or pnToken is left out of the
     * body.
     */
    protected JSONObject buildBody() {
        JSONObject pusherJson = new JSONObject();
        try {
            pusherJson.put("appId", appId);
            pusherJson.put("lpid", lpid);
            pusherJson.put("platform", platform);
            pusherJson.put("pnToken", pnToken);
            pusherJson.put("deviceId", deviceId);
            pusherJson.put("jwt", jwt);
            pusherJson.put("authType", authType);
            pusherJson.put("outboundMessagingSupport", true);
            pusherJson.put("outboundMessagingRichContent", true);
        } catch (JSONException e) {
        }
        return pusherJson;
    }

    // Copy of the json for logging, with the jwt value hidden.
    private static String maskJwt(JSONObject json) {
        try {
            // Parsing the serialized text gives a separate object, so replacing "jwt" does not
            // alter the body that is sent. A parse failure logs an empty string instead.
            JSONObject masked = new JSONObject(json.toString());
            if (masked.has("jwt")) {
                masked.put("jwt", "***");
            }
            return masked.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public PushRequest setCallback(Callback<Void, Exception> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void execute() {

        JSONObject pusherJson = buildBody();

        final HttpPostRequest httpPostRequest = new HttpPostRequest(url);
        JsonObjectBody body = new JsonObjectBody(pusherJson);
        httpPostRequest.setBody(body);
        httpPostRequest.setHeaders(headers);
        Logger.INSTANCE.info("PushRequest", "Pusher url " + url);
        Logger.INSTANCE.debug("PushRequest", "pusherJson " + maskJwt(pusherJson));
        Logger.INSTANCE.debug("PushRequest", "pusherJson body " + body.toString());


        httpPostRequest.setCallback(new Callback<String, Exception>() {
            @Override
            public void onError(Exception exception) {
                // Calls this object's onError rather than the callback directly, so an override in
                // a subclass applies.
                PushRequest.this.onError(exception);
            }

            @Override
            public void onSuccess(String response) {
                PushRequest.this.onSuccess(response);
            }
        });
        HttpClient.execute(httpPostRequest);
    }

    public void onError(Exception exception) {
        if (exception != null) {
            Logger.INSTANCE.error("PushRequest", "onError ", exception);
            if (callback != null) {
                // The transport error becomes the cause of a new exception, so its own message is
                // reachable only through getCause.
                callback.onError(new Exception("Failed to register to pusher. response message = ", exception));
            }
        } else {
            if (callback != null) {
                callback.onError(new Exception("Failed to register to pusher."));
            }
        }
    }

    public void onSuccess(String responseString) {
        // For {"pnToken":"t"} the callback gets onSuccess(null). {"message":"bad"} gives onError
        // with "bad", and {} gives "Empty register pusher response {}". A non-JSON body such as
        // "oops" becomes an exception carrying that body. Each of these errors is wrapped again in
        // onError.
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject json = new JSONObject(responseString);
                String pnToken = json.optString("pnToken");
                if (!TextUtils.isEmpty(pnToken)) {
                    Logger.INSTANCE.debug("PushRequest", "onSuccess " + responseString);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    String errorMessage = json.optString("message");
                    if (!TextUtils.isEmpty(errorMessage)) {
                        onError(new Exception(errorMessage));
                    } else {
                        onError(new Exception("Empty register pusher response " + responseString));
                    }
                }
            } catch (JSONException exception) {
                onError(new Exception(responseString));
            }

        } else {
            onError(new Exception("Empty response!"));
        }
    }

}
