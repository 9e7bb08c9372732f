/*
 * Sends the consumer's profile to the server, but only by way of ConsumerReadyCommand, which
 * receives setUserProfile as the action to run. setUserProfile looks up the consumer id for the
 * brand and copies the name, avatar, phone and email into a consumer-type UserProfile. It then
 * sends that profile with the brand's connection URL.
 */
package app.commands;

import android.text.TextUtils;

import app.sdk.api.model.types.Participant.ParticipantType;
import app.sdk.api.model.data.profile.PrivateData;
import app.sdk.infra.Request;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ConsumerProfile;
import app.sdk.messaging.model.ConsumerReadyCommand;
import app.ams.connection.UserProfile;
import conversation.request.SetUsersProfileRequest;

public class SetUserProfileCommand implements Request {
    private String brandId;
    private ConsumerProfile profile;
    private final MessagingController context;

    public SetUserProfileCommand(MessagingController context, String brandId, ConsumerProfile userProfile) {
        this.context = context;
        this.brandId = brandId;
        this.profile = userProfile;
    }

    private void setUserProfile() {
        // TextUtils.isEmpty is true for null as well as for an empty string, so either brand value
        // logs an error and sends nothing.
        if (TextUtils.isEmpty(brandId)) {
            Logger.INSTANCE.error("SendSetUserProfileCommand", ErrorCode.ERR_000000E5,
                    "execute: BrandId is empty. Cannot proceed with set user profile");
            return;
        }
        // The consumer id is looked up by brand id here, and it becomes both the request's
        // consumer id and the profile's user id.
        String consumerId = context.consumers.getConsumerId(brandId);

        Logger.INSTANCE.debug("SendSetUserProfileCommand", "Consumer id: "
                + Logger.INSTANCE.mask(consumerId + "\n" + profile));

        UserProfile usersProfile = new UserProfile(profile.getFirstName(), profile.getLastName(), ParticipantType.CONSUMER);
        usersProfile.setAvatarUrl(profile.getAvatarUrl());
        usersProfile.setPhoneNumber(profile.getPhoneNumber());
        usersProfile.setEmail(profile.getEmail());
        usersProfile.setPrivateData(new PrivateData("", ""));
        usersProfile.setDescription(profile.getEmail());
        usersProfile.setUserId(consumerId);

        SetUsersProfileRequest request =
                new SetUsersProfileRequest(context.consumers, context.accounts.getConnectionUrl(brandId), consumerId, usersProfile);
        SocketManager.getInstance().send(request);
    }

    /**
     * Executes the command
     */
    @Override
    public void execute() {
        Logger.INSTANCE.info("SendSetUserProfileCommand", "Running SetUserProfile request...");
        // execute only logs and hands off; the profile is not sent from execute itself, and
        // whether or when setUserProfile runs is decided by ConsumerReadyCommand.
        new ConsumerReadyCommand(context.users, brandId, () -> setUserProfile()).execute();
    }
}
