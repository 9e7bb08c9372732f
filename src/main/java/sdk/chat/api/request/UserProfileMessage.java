/*
 * Either fetches a profile by id or sends the consumer's own profile, depending on which
 * constructor built it. UserProfileResponse turns a reply's body into a UserProfile, mapping
 * absent fields and JSON nulls to null.
 */
package sdk.chat.api.request;

import app.ams.connection.UserProfile;
import app.sdk.api.model.data.profile.PrivateData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a user's profile (userprofile.GetUserProfile) or sets the consumer's
 * (userprofile.SetUserProfile).
 */
public class UserProfileMessage extends SocketMessage {

    private final String profileId;
    private final UserProfile profile;

    public UserProfileMessage(String profileId) {
        this.profileId = profileId;
        this.profile = null;
    }

    public UserProfileMessage(UserProfile profile) {
        this.profileId = null;
        this.profile = profile;
    }

    @Override
    protected String getType() {
        // The type depends only on whether profile is null. A message built from a UserProfile
        // reference that is null therefore sends a get request with a null profileId, which object
        // then leaves out of the body.
        return profile == null ? "userprofile.GetUserProfile" : "userprofile.SetUserProfile";
    }

    @Override
    protected JSONObject getBody() {
        if (profile == null) {
            return object("profileId", profileId);
        }
        PrivateData privateData = profile.getPrivateData();
        // Null fields are dropped by object, so the set request carries only the values the
        // profile has. privateData nests mobileNumber and email, and participantType goes out as
        // its enum name.
        return object(
                "firstName", profile.getFirstName(),
                "lastName", profile.getLastName(),
                "avatarUrl", profile.getAvatarUrl(),
                "phoneNumber", profile.getPhoneNumber(),
                "email", profile.getEmail(),
                "description", profile.getDescription(),
                "privateData", privateData == null ? null
                        : object("mobileNumber", privateData.getMobileNumber(), "email", privateData.getEmail()),
                "userId", profile.getId(),
                "participantType", profile.getParticipantType() != null ? profile.getParticipantType().name() : null);
    }

    /**
     * {"body":{"firstName","lastName","nickname","avatarUrl","description","phoneNumber","email"}}.
     */
    public static class UserProfileResponse {

        private final UserProfile profile;

        public UserProfileResponse(JSONObject jsonObject) throws JSONException {
            // getJSONObject throws JSONException when body is missing or is not an object, unlike
            // the optional reads used for the other fields.
            JSONObject body = jsonObject.getJSONObject("body");
            profile = new UserProfile(text(body, "firstName"), text(body, "lastName"), null);
            profile.setAvatarUrl(text(body, "avatarUrl"));
            profile.setDescription(text(body, "description"));
            profile.setNickname(text(body, "nickname"));
            profile.setPhoneNumber(text(body, "phoneNumber"));
            profile.setEmail(text(body, "email"));
        }

        public UserProfile getProfile() {
            return profile;
        }

        private static String text(JSONObject json, String name) {
            // isNull covers both a missing name and JSON null, so neither becomes the string
            // "null". Any other value comes back as its text through optString.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
