/*
 * Stores and reads participant profiles as rows of the users table, matched by originatorId. Reads
 * return a DataCommand for the caller to run. Writes turn the profile into column values at once
 * and queue one UpdateOperation on the database thread. toValues and fromCursor are the two halves
 * of that mapping, though not every column is read back. Consumer readiness is passed straight to
 * the ConsumerStore.
 */
package app.sdk.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.ams.connection.UserProfile;
import app.db.DatabaseHelper;
import app.db.DbOperationExecutor;
import app.db.operations.UpdateOperation;
import app.sdk.api.model.types.Participant.ParticipantType;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.ams.ConsumerStore;
import sdk.core.infra.db.DataCommand;

import java.util.Collections;

/**
 * The participants' profiles, over the users table, keyed by originator id.
 */
public class UserStore {
    private static final String TAG = "UserStore";
    private static final String TABLE = "users";

    private final DatabaseHelper database;
    /**
     * Built over the same helper the reads use, so writes and reads reach one database.
     */
    private final DbOperationExecutor executor;
    private final ConsumerStore consumers;

    public UserStore(DatabaseHelper database, ConsumerStore consumers) {
        this.database = database;
        this.executor = new DbOperationExecutor(database);
        this.consumers = consumers;
    }

    /**
     * Gives the stored profile, or null when the user is not stored.
     */
    public DataCommand<UserProfile> getUserById(String userId) {
        return new DataCommand<>(() -> {
            try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, "originatorId = ?",
                    new String[]{userId}, null, null, null, "1")) {
                return cursor.moveToFirst() ? fromCursor(cursor) : null;
            }
        });
    }

    /**
     * Stores the profile, replacing the stored one of the same user. Queued on the database thread.
     */
    public void updateUser(UserProfile userProfile) {
        // Values are copied from the profile here, on the caller's thread, so setters called on
        // the profile after this call do not change what is stored.
        ContentValues values = toValues(userProfile);
        new DataCommand<>(() -> {
            executor.execute(TABLE, Collections.singletonList(
                    new UpdateOperation(values, values, "originatorId = ?", new String[]{userProfile.getOriginatorId()})));
            return null;
        }).execute();
    }

    public void updateProfile(UserProfile userProfile) {
        updateUser(userProfile);
    }

    /**
     * Only writes a debug line; nothing is stored or sent.
     */
    public void notifyProfileUpdated(String conversationId) {
        Logger.INSTANCE.debug(TAG, "notifyProfileUpdated: profiles of conversation " + conversationId + " updated");
    }

    /**
     * Runs the action once the brand's consumer id is known.
     */
    public void whenConsumerReady(String brandId, Runnable action) {
        consumers.whenConsumerReady(brandId, action);
    }

    private static ContentValues toValues(UserProfile profile) {
        ContentValues values = new ContentValues();
        values.put("originatorId", profile.getOriginatorId());
        values.put("brandId", profile.getBrandId());
        values.put("description", profile.getDescription());
        // A null first name is stored as an empty string and reads back as an empty string, not
        // null; the other text fields keep their nulls.
        values.put("firstName", profile.getFirstName() != null ? profile.getFirstName() : "");
        values.put("lastName", profile.getLastName());
        values.put("nickname", profile.getNickname());
        values.put("phoneNumber", profile.getPhoneNumber());
        // A profile with no participant type is stored as ordinal 0. fromCursor then maps it to
        // ParticipantType.values()[0], so it reads back as the first constant.
        values.put("userType", profile.getParticipantType() != null ? profile.getParticipantType().ordinal() : 0);
        values.put("requestId", profile.getRequestId());
        values.put("email", profile.getEmail());
        values.put("profileImage", profile.getAvatarUrl());
        // Every row is written with encryptVer 0, and fromCursor never reads that column.
        values.put("encryptVer", 0);
        values.put("coverImage", profile.getBackgroundImage());
        return values;
    }

    private static UserProfile fromCursor(Cursor cursor) {
        // The stored userType indexes ParticipantType.values() directly. A stored ordinal outside
        // that range throws ArrayIndexOutOfBoundsException instead of returning a profile.
        UserProfile profile = new UserProfile(cursor.getString(cursor.getColumnIndex("firstName")),
                cursor.getString(cursor.getColumnIndex("lastName")),
                ParticipantType.values()[cursor.getInt(cursor.getColumnIndex("userType"))]);
        profile.setOriginatorId(cursor.getString(cursor.getColumnIndex("originatorId")));
        profile.setBrandId(cursor.getString(cursor.getColumnIndex("brandId")));
        profile.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        profile.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        profile.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
        profile.setRequestId(cursor.getLong(cursor.getColumnIndex("requestId")));
        profile.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        profile.setAvatarUrl(cursor.getString(cursor.getColumnIndex("profileImage")));
        profile.setBackgroundImage(cursor.getString(cursor.getColumnIndex("coverImage")));
        return profile;
    }
}
