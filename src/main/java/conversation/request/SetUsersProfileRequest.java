/*
 * Sends a user profile to the server over the socket. Only when the server answers with exactly
 * 200 does it stamp the profile with the user id and save it in the consumer store. Any other
 * code, including 201, leaves the store untouched and is logged as a warning. The response counts
 * as handled in every case.
 */
package conversation.request;

import java.net.HttpURLConnection;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.StringResponse;
import sdk.chat.api.request.UserProfileMessage;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import app.ams.connection.UserProfile;
import app.sdk.messaging.ams.ConsumerStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUsersProfileRequest extends BaseRequest<StringResponse, SetUsersProfileRequest> {

    private final String userId;
    private final UserProfile userProfile;
    private final ConsumerStore profileStore;

    public SetUsersProfileRequest(ConsumerStore profileStore, String socketUrl, String userId, UserProfile userProfile) {
        super(socketUrl);
        this.userId = userId;
        this.userProfile = userProfile;
        this.profileStore = profileStore;
    }

    @Override
    protected String getData() {
        // The payload is built from the profile alone; the userId passed separately is not given
        // to the message.
        return new UserProfileMessage(userProfile).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "SetUsersProfileRequest";
    }

    @Override
    protected ResponseParser<StringResponse, SetUsersProfileRequest> getResponseParser() {
        return new ResponseParser<StringResponse, SetUsersProfileRequest>() {

            @Override
            public String getType() {
                return "StringResponse";
            }

            @Override
            protected boolean handleResponse(StringResponse response) {
                Logger.INSTANCE.debug(getRequestName(), "Received response: " + Logger.INSTANCE.format(response.getBody()));

                // The user id is set on the stored profile reference only after a 200, so the
                // profile object handed to this request is changed only on success.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    userProfile.setUserId(userId);

                    // save profile to profile store
                    profileStore.saveUserProfile(userProfile);
                } else {
                    Logger.INSTANCE.warn(getRequestName(), "Received response code other than 200 (" + response.statusCode + "). Did not update DB");
                }

                return true;
            }

            @Override
            protected StringResponse createResponse(JSONObject object) throws JSONException {
                return new StringResponse(object);
            }
        };
    }
}
