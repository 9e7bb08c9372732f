/*
 * Holds the credentials and certificate pins used for authentication, and can cross process
 * boundaries as a Parcelable. The auth type defaults to SIGN_UP and switches to AUTH as soon as a
 * non-empty username, password or token is set. It does not switch back when a value is later
 * cleared. writeToParcel and the Parcel constructor must keep the same field order. The auth type
 * travels as its enum ordinal, with -1 standing for null.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AuthParams implements Parcelable {

    /**
     * Creator required by the Parcelable contract; it rebuilds instances through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AuthParams> CREATOR = new Parcelable.Creator<AuthParams>() {
        @Override
        public AuthParams createFromParcel(Parcel in) {
            return new AuthParams(in);
        }

        @Override
        public AuthParams[] newArray(int size) {
            return new AuthParams[size];
        }
    };
    private String username;
    private String password;
    private boolean rememberMe;
    private String token;
    private AuthType authType;

    /**
     * Starts empty and grows through addCertificatePin. getCertificatePins returns this same list
     * object, so callers can modify it.
     */
    private List<String> certificatePins = new ArrayList<>();

    // Default auth type is Sign Up
    public AuthParams() {
        this(AuthType.SIGN_UP);
    }

    public AuthParams(AuthType authType) {
        this.authType = authType;
    }

    protected AuthParams(Parcel in) {
        username = in.readString();
        password = in.readString();
        rememberMe = in.readByte() != 0;
        token = in.readString();
        certificatePins = in.createStringArrayList();
        // -1 marks a missing auth type
        int xStatus = in.readInt();
        if (xStatus != -1) {
            // The type is decoded by ordinal, not by AuthType.code, so reordering the enum
            // constants would change which type a parcel restores.
            authType = AuthType.values()[xStatus];
        }
    }

    /**
     * Add a certificate key to authentication parameters. The key should be add with or without the "sha256/" prefix.
     *
     * @param certificatePinToAdd The sha256 key of the certificate
     * @return The instance of {@link AuthParams}
     */
    public AuthParams addCertificatePin(String certificatePinToAdd) {
        // A null or empty pin is logged and ignored, and the unchanged instance is returned so
        // chaining continues.
        if (TextUtils.isEmpty(certificatePinToAdd)) {
            Logger.INSTANCE.error("LPAuthenticationParams", ErrorCode.ERR_0000003D, "Certificate key can't be an empty string");
            return this;
        }
        // For example, "abc=" becomes "sha256/abc=", while "sha256/abc=" is kept as is. Duplicate
        // pins are appended again.
        if (!certificatePinToAdd.startsWith("sha256/")) {
            certificatePinToAdd = "sha256/" + certificatePinToAdd;
        }
        certificatePins.add(certificatePinToAdd);
        return this;
    }

    public String getUsername() {
        return username;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public List<String> getCertificatePins() {
        return certificatePins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    /**
     * True only for AUTH; SIGN_UP, UN_AUTH and null all give false.
     */
    public boolean isAuthType() {
        return this.authType == AuthType.AUTH;
    }

    public AuthParams setUsername(String username) {
        this.username = username;
        if (!TextUtils.isEmpty(username)) {
            this.authType = AuthType.AUTH;
        }
        return this;
    }

    public AuthParams setPassword(String password) {
        this.password = password;
        if (!TextUtils.isEmpty(password)) {
            this.authType = AuthType.AUTH;
        }
        return this;
    }

    public AuthParams setToken(String token) {
        this.token = token;
        if (!TextUtils.isEmpty(token)) {
            this.authType = AuthType.AUTH;
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(password);
        dest.writeByte((byte) (rememberMe ? 1 : 0));
        dest.writeString(token);
        dest.writeStringList(certificatePins);
        // Writing -1 for a null type matches the check in the Parcel constructor.
        dest.writeInt(this.authType == null ? -1 : this.authType.ordinal());
    }
}
