/*
 * Removes a device's push registration by reusing PushRequest's send path, with its own body and
 * result handling. The constructor passes null for pnToken and jwt, and the overridden buildBody
 * leaves them out anyway. PushRequest's HTTP callback calls the overridable onError and onSuccess,
 * so the overrides here decide what reaches the callback.
 */
package sdk.network.requests;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.infra.SessionType;
import app.auth.AuthType;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;

public class UnregisterPushRequest extends PushRequest {
    /**
     * Stays null unless setUserType is called; while it is null, softDelete is false.
     */
    private SessionType userType;

    public UnregisterPushRequest(String url, String lpid, String appId, String platform, String authType, List<String> headers) {
        super(url, lpid, appId, null, null, platform, authType, headers);
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject pusherJson = new JSONObject();

        try {
            pusherJson.put("appId", appId);
            pusherJson.put("lpid", lpid);
            pusherJson.put("platform", platform);
            // softDelete is true only for an AGENT session whose authType string equals
            // AuthType.AUTH.name(); Objects.equals also tolerates a null authType.
            pusherJson.put("softDelete", userType == SessionType.AGENT && Objects.equals(authType, AuthType.AUTH.name()));
        } catch (JSONException e) {
        }
        return pusherJson;
    }

    @Override
    public void onError(Exception exception) {
        if (exception != null) {
            Logger.INSTANCE.error("UnregisterPushRequest", "onError ", exception);
            if (callback != null) {
                // An error whose message contains "Token not found" is treated as already
                // unregistered and reported to the callback as success.
                if(exception.getMessage() != null && exception.getMessage().contains("Token not found")){
                    Logger.INSTANCE.debug("UnregisterPushRequest", "handleError: token not found on pusher. Return success");
                    callback.onSuccess(null);
                } else {
                    callback.onError(new Exception("Failed to unregister to pusher. response message = ", exception));
                }
            }
        }
    }

    @Override
    public void onSuccess(String responseString) {
        // Any non-empty body counts as success, with no pnToken check as in the parent. An empty
        // body is an error.
        if (!TextUtils.isEmpty(responseString)) {
            Logger.INSTANCE.debug("UnregisterPushRequest", "onSuccess " + responseString);
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            Logger.INSTANCE.error("UnregisterPushRequest", ErrorCode.ERR_0000004D, "Unregister pusher with empty response");
            onError(new Exception("Unregister pusher with empty response"));
        }
    }

    public UnregisterPushRequest setUserType(SessionType userType) {
        this.userType = userType;
        return this;
    }
}
