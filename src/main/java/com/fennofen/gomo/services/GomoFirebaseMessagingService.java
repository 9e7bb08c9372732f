package com.fennofen.gomo.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class GomoFirebaseMessagingService extends FirebaseMessagingService {

    private int taskCount = 0;
    // Static, so the order holds across the service instances of the process.
    private static int lastSequence = 0;

    /**
     * Called when the registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("GomoFirebaseMsgService", "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("GomoFirebaseMsgService", "From Remote: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if(remoteMessage.getData().get("payload") != null) {
                try {
                    Log.d("GomoFirebaseMsgService",
                            "Message data payload: " + remoteMessage.getData().get("payload"));
                    String payloadString = remoteMessage.getData().get("payload");

                    // Malformed JSON or a missing key ends in the catch below, and the badge stays
                    // as it was.
                    JSONObject payload = new JSONObject(payloadString);

                    // we must check if the current set received is newer than the last, then only set and update the local flag
                    Log.d("GomoFirebaseMsgService",
                            "current sequence: " + lastSequence);
                    // Because the test is "<=", a repeated sequence is applied again. lastSequence
                    // starts at 0 in each process, so negative sequences are dropped until a
                    // non-negative one arrives.
                    if(lastSequence <= payload.getInt("sequence")){
                        // The badge is read before lastSequence is updated, so a missing "badge"
                        // throws and leaves the stored sequence unchanged.
                        int badgeCount = payload.getInt("badge");
                        lastSequence = payload.getInt("sequence");

                        Log.d("GomoFirebaseMsgService", "sequence: " + lastSequence);
                        Log.d("GomoFirebaseMsgService", "badge: " + badgeCount);

                        ShortcutBadger.applyCount(getBaseContext(), badgeCount);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This runs for every non-empty data message, even when "payload" is absent or failed
            // to parse.
            logTaskDone();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("GomoFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    // Does nothing with the token.
    private void sendRegistrationToServer(String token) {
    }


    private void logTaskDone() {
        Log.d("GomoFirebaseMsgService", "Short lived task is done.");
    }
}
