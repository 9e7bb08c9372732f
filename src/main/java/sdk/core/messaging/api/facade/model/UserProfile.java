package sdk.core.messaging.api.facade.model;

import android.text.TextUtils;

import app.sdk.messaging.model.ConsumerProfile;

/**
 * The consumer's profile as the host app sets it, made with its Builder. It carries no email, and
 * the consumer profile it gives has no place for the nickname.
 */
public class UserProfile {
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;
    private final String avatarUrl;

    private UserProfile(Builder builder) {
        firstName = builder.firstName;
        lastName = builder.lastName;
        phoneNumber = builder.phoneNumber;
        avatarUrl = builder.avatarUrl;
    }

    /**
     * First and last name, with what is missing left out.
     */
    public String getName() {
        return TextUtils.join(" ", new String[]{TextUtils.isEmpty(firstName) ? "" : firstName,
                TextUtils.isEmpty(lastName) ? "" : lastName}).trim();
    }

    public String getPhone() {
        return phoneNumber;
    }

    public String getEmail() {
        return null;
    }

    /**
     * The profile the consumer's messaging sends.
     */
    public ConsumerProfile getProfile() {
        return new ConsumerProfile(firstName, lastName, avatarUrl, phoneNumber, getEmail());
    }

    public static class Builder {
        private String firstName;
        private String lastName;
        private String nickname;
        private String phoneNumber;
        private String avatarUrl;

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public UserProfile build() {
            return new UserProfile(this);
        }
    }
}
