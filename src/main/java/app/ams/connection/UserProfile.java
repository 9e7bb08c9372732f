/*
 * A mutable profile for one participant: names, contact details, images, a request id, private
 * data and a participant type. The copy constructor builds a second profile with the same values,
 * and isUpdateNeeded tells whether the profile still lacks any name to show. The getters getId and
 * getOriginatorId and the setters setOriginatorId and setUserId all share the one originatorId
 * field.
 */
package app.ams.connection;

import android.text.TextUtils;

import app.sdk.api.model.data.profile.PrivateData;
import app.sdk.api.model.types.Participant.ParticipantType;

/**
 * A participant's profile, as kept in the users table. The user id and the originator id are the
 * same value.
 */
public class UserProfile {
    /**
     * Serves both as the originator id and as the user id, since no separate user id field exists.
     */
    private String originatorId;
    private String brandId;
    private String firstName;
    private String lastName;
    private String nickname;
    private String description;
    private String phoneNumber;
    private String email;
    private String avatarUrl;
    private String backgroundImage;
    /**
     * Stays 0 until setRequestId is called, because neither constructor sets it.
     */
    private long requestId;
    private PrivateData privateData;
    private ParticipantType participantType;

    /**
     * Only the two names and the type are set here, so every other reference field starts null.
     */
    public UserProfile(String firstName, String lastName, ParticipantType participantType) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.participantType = participantType;
    }

    /**
     * Runs the three-argument constructor first, then copies the remaining fields one by one. The
     * privateData reference is shared, not cloned, so changes to that object show through both
     * profiles. A null argument throws NullPointerException on the first field read.
     */
    public UserProfile(UserProfile other) {
        this(other.firstName, other.lastName, other.participantType);
        this.originatorId = other.originatorId;
        this.brandId = other.brandId;
        this.nickname = other.nickname;
        this.description = other.description;
        this.phoneNumber = other.phoneNumber;
        this.email = other.email;
        this.avatarUrl = other.avatarUrl;
        this.backgroundImage = other.backgroundImage;
        this.requestId = other.requestId;
        this.privateData = other.privateData;
    }

    /**
     * A profile still needs its details while it has neither a first name nor a nickname, as the
     * placeholder profiles stored for new participants do.
     */
    public boolean isUpdateNeeded() {
        // TextUtils.isEmpty counts null and "" alike. A null firstName with a "" nickname gives
        // true, while a firstName of "Ann" gives false whatever the nickname is. lastName plays no
        // part in the result.
        return TextUtils.isEmpty(firstName) && TextUtils.isEmpty(nickname);
    }

    public String getId() {
        return originatorId;
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    /**
     * Has the same effect as setOriginatorId.
     */
    public void setUserId(String userId) {
        setOriginatorId(userId);
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public PrivateData getPrivateData() {
        return privateData;
    }

    public void setPrivateData(PrivateData privateData) {
        this.privateData = privateData;
    }

    public ParticipantType getParticipantType() {
        return participantType;
    }

    public void setParticipantType(ParticipantType participantType) {
        this.participantType = participantType;
    }

    @Override
    public String toString() {
        // Prints only the id, the type and the three name fields.
        return "UserProfile{originatorId=" + originatorId + ", type=" + participantType + ", firstName=" + firstName
                + ", lastName=" + lastName + ", nickname=" + nickname + '}';
    }
}
