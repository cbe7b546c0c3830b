/*
 * Builds notifications for "web-rtc" payloads by switching on their "web-rtc" key: "offer" shows
 * the new-invitation text and "answer" the new-answer text, both with the app icon and a random id
 * through Notification.createNotification. Any other value, such as a candidate message, posts no
 * notification.
 */
package com.belvidex.model.fcm;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.belvidex.R;

import java.util.HashMap;

public class NotificationWebRTC {

    public static void notificationForWebRTC(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        // A payload missing the "web-rtc" key makes this String switch throw NullPointerException.
        switch (hashMap.get("web-rtc"))
        {
            case "answer":
                notificationAnswer(context, hashMap, intent);
                break;
            case "offer":
                notificationOffer(context, hashMap, intent);
                break;

        }
    }

    public static void notificationOffer(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        // The passed intent already carries the payload under "data", which createNotification
        // reads back.
        Notification.createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.newinvitation),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));

    }

    public static void notificationAnswer(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        Notification.createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.newanswer),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));

    }
}
