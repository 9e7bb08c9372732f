package app.sdk.api.model.data.profile;

/**
 * The private part of a user profile: a phone number and an email address.
 */
public class PrivateData {
    private final String mobileNumber;
    private final String email;

    public PrivateData(String mobileNumber, String email) {
        this.mobileNumber = mobileNumber;
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmail() {
        return email;
    }
}
