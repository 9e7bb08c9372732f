/*
 * Holds five values that are set once in the constructor and read only through getters. Nothing
 * checks or changes them, and any of them may be null.
 */
package app.sdk.messaging.model;

/**
 * The profile the host app gives for its consumer.
 */
public class ConsumerProfile {
    private final String firstName;
    private final String lastName;
    private final String avatarUrl;
    private final String phoneNumber;
    private final String email;

    public ConsumerProfile(String firstName, String lastName, String avatarUrl, String phoneNumber, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // The avatar url is left out, and null fields print as "null".
        return "ConsumerProfile{firstName=" + firstName + ", lastName=" + lastName + ", phoneNumber=" + phoneNumber
                + ", email=" + email + '}';
    }
}
