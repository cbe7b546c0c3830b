/*
 * Receives Firebase Cloud Messaging pushes and, when the app is not in the foreground, turns a
 * non-empty data payload into a system notification through Notification after cancelling the
 * app's notifications already shown. A private helper pair compares a message date with the stored
 * "last_sync_good" timestamp, parsing both as UTC; a string that fails to parse counts as 0.
 */
package com.belvidex.model.fcm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvidex.model.SessionManager;
import com.belvidex.model.helper.ErrorHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private final static String TAG = "MyFirebaseMsgService";


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            ErrorHelper.logError(TAG, "Message data payload: " + remoteMessage.getData());

            // Copied into a HashMap because Notification stores the payload in a Bundle with
            // putSerializable.
            HashMap<String, String> hashMap = new HashMap<>(remoteMessage.getData());

            // Only background messages produce a notification; in the foreground the payload is
            // logged above and goes no further here.
            if (Notification.appIsInBackground(getApplicationContext()))
            {
                // Earlier notifications are cancelled first, so the tray holds just the one built
                // from this message.
                Notification.clearAllNotification(getApplicationContext());

                Notification.newNotification(this, hashMap);

            }

        }

    }

    private boolean isFCMDateOK(String date, Context context)
    {
        SessionManager session = SessionManager.getSession(context);

        // Without a stored sync time, a fixed past timestamp is used, so almost any parseable
        // message date passes.
        String dateSession = session.getString("last_sync_good", "2000-11-27 20:48:11");

        // Equal times pass; an unparseable message date becomes 0 and fails against any later
        // session date.
        return getDate(date) >= getDate(dateSession);
    }

    private long getDate(String date)
    {
        SimpleDateFormat formatter;

        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both strings are read as UTC, so the same text gives the same millisecond value on every
        // device.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return formatter.parse(date).getTime();
        }
        catch (ParseException e)
        {
            ErrorHelper.logError("erreur with MyFirebaseMessagingService date");

            e.printStackTrace();

            return 0;
        }
    }

}
