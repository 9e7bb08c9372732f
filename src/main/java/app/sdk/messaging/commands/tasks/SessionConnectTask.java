/*
 * Builds an anonymous GetConsumerProfile request to the brand's connection url and sends it
 * through the shared SocketManager. Its parser accepts only userprofile.GetUserProfileResponse
 * messages and reads body.userId from them. Its handler compares that id with the stored one, may
 * raise onUserExpired, and then stores the new id. The request callback reports plain success, or
 * a SESSION failure, to the callback and brandId that this class uses but does not declare, so
 * CallbackTask supplies them.
 */
package app.sdk.messaging.commands.tasks;

import android.text.TextUtils;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.UserProfileMessage;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONObject;

/**
 * Connects the consumer to the session: the socket speaks for the consumer its token names, and
 * the profile the server gives for no profile id is that consumer's. Its user id is the brand's
 * consumer id from now on; an unauthenticated brand's consumer that changed has expired.
 */
public class SessionConnectTask extends CallbackTask {
    private final MessagingController controller;

    public SessionConnectTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        BaseRequest<String, BaseRequest<?, ?>> request = new BaseRequest<String, BaseRequest<?, ?>>(controller.getConnectionUrl(brandId)) {
            @Override
            protected String getData() {
                return new UserProfileMessage("").toJsonString(getRequestId());
            }

            @Override
            protected String getRequestName() {
                return "GetConsumerProfile";
            }

            @Override
            protected ResponseParser<String, BaseRequest<?, ?>> createResponseParser() {
                return new ResponseParser<String, BaseRequest<?, ?>>() {
                    @Override
                    public String getMessageType() {
                        return "userprofile.GetUserProfileResponse";
                    }

                    @Override
                    protected String parse(JSONObject message) {
                        // With no body, or with an empty userId (org.json optString gives "" when
                        // the key is missing), the parser yields null. For example,
                        // {"body":{"userId":""}} gives null, and {"body":{"userId":"c1"}} gives
                        // "c1".
                        JSONObject body = message.optJSONObject("body");
                        String userId = body != null ? body.optString("userId") : null;
                        return TextUtils.isEmpty(userId) ? null : userId;
                    }

                    @Override
                    protected boolean handle(String consumerId) {
                        // The stored id must be read before setConsumerId below overwrites it.
                        // Otherwise the comparison would always see the same id.
                        String lastConsumerId = controller.consumers.getConsumerId(brandId);
                        // When authParams is null, no expiry is raised, whatever the ids are.
                        AuthParams authParams = controller.accountsController.getAuthParams(brandId);
                        // An unauthenticated consumer the server no longer knows: it gave a new one
                        if (!TextUtils.isEmpty(lastConsumerId) && !lastConsumerId.equals(consumerId)
                                && authParams != null && authParams.getAuthType() != AuthType.AUTH) {
                            // Example: last id "c1", new id "c2", auth type not AUTH gives
                            // onUserExpired. An empty last id, as on a first connect, never
                            // triggers it.
                            controller.eventListener.onUserExpired();
                        }
                        // The id is stored on every response, even when it has not changed.
                        controller.consumers.setConsumerId(brandId, consumerId);
                        return true;
                    }
                };
            }
        };
        request.setCallback(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String consumerId) {
                // The consumer id is not passed on here; the caller only learns that the task
                // finished.
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure(ActionType.SESSION, new Exception("SessionConnectTask: the consumer's profile was not given"));
            }
        });
        SocketManager.getInstance().send(request);
    }
}
