/*
 * Asks the server for one participant's profile and passes the result to an optional callback.
 * execute builds a profile request, typed agent or consumer by isAgent, and attaches a response
 * handler. It then sends the request through the shared socket manager. The handler turns a
 * response into a UserProfile stamped with the requested user id, or turns a failure into an
 * Exception.
 */
package app.sdk.ams.requests.users;

import app.ams.connection.UserProfile;
import app.sdk.api.model.types.Participant.ParticipantType;
import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import conversation.request.GetUserProfileRequest;
import sdk.chat.api.request.UserProfileMessage;

/**
 * Fetches a participant's profile from the server; the profile request stores it. The callback, if
 * any, gets the fetched profile or the error.
 */
public class UpdateUserRequest implements Request {
    private final MessagingController controller;
    private final String brandId;
    private final String userId;
    private final String dialogOrConversationId;
    private final boolean isAgent;
    /**
     * Not final: it is set through setCallback and read only when a response or failure arrives,
     * so while it is null, results are dropped.
     */
    private Callback<UserProfile, Exception> callback;

    public UpdateUserRequest(MessagingController controller, String brandId, String userId,
                             String dialogOrConversationId, boolean isAgent) {
        this.controller = controller;
        this.brandId = brandId;
        this.userId = userId;
        this.dialogOrConversationId = dialogOrConversationId;
        this.isAgent = isAgent;
    }

    /**
     * Returns this, so the call can be chained onto the constructor before execute.
     */
    public UpdateUserRequest setCallback(Callback<UserProfile, Exception> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void execute() {
        GetUserProfileRequest request = new GetUserProfileRequest(controller, brandId, userId,
                isAgent ? ParticipantType.AGENT : ParticipantType.CONSUMER);
        request.setCallback(new ResponseCallback<UserProfileMessage.UserProfileResponse>() {
            @Override
            public void onSuccess(UserProfileMessage.UserProfileResponse response) {
                if (callback != null) {
                    // The user id comes from this request, not from the response, so the profile
                    // carries the id that was asked for.
                    UserProfile profile = new UserProfile(response.getProfile());
                    profile.setUserId(userId);
                    callback.onSuccess(profile);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    // dialogOrConversationId is used only here, so the message names the dialog or
                    // conversation the lookup was for.
                    callback.onError(new Exception("Failed to get the profile of user " + userId + " of brand " + brandId
                            + " (" + dialogOrConversationId + ")"));
                }
            }
        });
        SocketManager.getInstance().send(request);
    }
}
