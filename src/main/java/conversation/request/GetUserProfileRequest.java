/*
 * Fetches a user profile by id and stores it in the controller's user store and profile cache. For
 * agent profiles it then looks up the brand's active dialog. If that dialog is open and assigned
 * to this profile, it pushes agent details. For agents it also announces a profile update for the
 * brand. Profiles of any other type are only stored. The id sent is the user id given to the
 * constructor.
 */
package conversation.request;

import android.text.TextUtils;

import app.sdk.api.model.types.Participant.ParticipantType;
import app.sdk.api.model.state.DialogAction;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.UserProfileMessage;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.messaging.MessagingController;
import app.ams.connection.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfileRequest extends BaseRequest<UserProfileMessage.UserProfileResponse, GetUserProfileRequest> {
    private final MessagingController controller;
    private ParticipantType participantType;
    private final String userId;
    /**
     * Both defaults are overwritten in the constructor: profileId ends up equal to userId, and
     * conversationId holds the brand id.
     */
    private String profileId = "";
    private String conversationId = "";

    public GetUserProfileRequest(MessagingController controller, String brandId, String userId, ParticipantType participantType) {
        // The connection url is resolved from the brand, whose active dialog the agent check reads.
        super(controller.accounts.getConnectionUrl(brandId));
        this.controller = controller;
        this.userId = userId;
        this.profileId = userId;
        this.conversationId = brandId;
        this.participantType = participantType;
    }

    @Override
    protected String getData() {
        return new UserProfileMessage(this.profileId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "GetUserProfile";
    }

    @Override
    protected ResponseParser<UserProfileMessage.UserProfileResponse, GetUserProfileRequest> createResponseParser() {
        return new ResponseParser<UserProfileMessage.UserProfileResponse, GetUserProfileRequest>() {
            @Override
            public String getMessageType() {
                return "userprofile.GetUserProfileResponse";
            }

            @Override
            protected boolean handle(UserProfileMessage.UserProfileResponse response) {
                // The participant type is set on the reply's profile before the UserProfile is
                // built from it, so the stored profile carries the type that was requested.
                response.getProfile().setParticipantType(GetUserProfileRequest.this.participantType);
                final UserProfile userProfile = new UserProfile(response.getProfile());
                // The stored user id is the requested one, set explicitly on the new object.
                userProfile.setUserId(GetUserProfileRequest.this.userId);
                // The profile goes into the user store first, then into the cache.
                GetUserProfileRequest.this.controller.users.updateProfile(userProfile);
                GetUserProfileRequest.this.controller.profileCache.put(userProfile);
                // Only AGENT triggers the dialog lookup. Any other type returns right after
                // caching, with no update notification.
                if (GetUserProfileRequest.this.participantType == ParticipantType.AGENT) {
                    GetUserProfileRequest.this.controller.dialogs.queryActiveDialog(GetUserProfileRequest.this.conversationId).onResult(dialog -> {
                        // Agent details go out only when there is an active dialog, assigned to
                        // this profile id and OPEN.
                        if (dialog != null && TextUtils.equals(dialog.getAssignedAgentId(), GetUserProfileRequest.this.profileId) && dialog.getState() == DialogAction.OPEN) {
                            Logger.INSTANCE.debug("GetUserProfile", "onResult: Calling agent details callback");
                            GetUserProfileRequest.this.controller.notifyAgentDetails(userProfile, dialog.isOpen());
                        }
                        Logger.INSTANCE.debug("GetUserProfile", "got user details (" + Logger.INSTANCE.mask(GetUserProfileRequest.this.profileId) + ") related to conversation: " + GetUserProfileRequest.this.conversationId);
                        // This runs for every dialog result, including null, so listeners for the
                        // brand hear of the update even when no agent details were sent.
                        GetUserProfileRequest.this.controller.users.notifyProfileUpdated(GetUserProfileRequest.this.conversationId);
                    }).execute();
                }
                // Returns true whatever the dialog query yields.
                return true;
            }

            @Override
            protected UserProfileMessage.UserProfileResponse parse(JSONObject jsonObject) throws JSONException {
                return new UserProfileMessage.UserProfileResponse(jsonObject);
            }
        };
    }
}
