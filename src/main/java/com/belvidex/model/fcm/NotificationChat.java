/*
 * Builds notifications for payloads of type "chat" by switching on their "chat" key; "help" posts
 * a generic new-message notification with the app icon and a random id through
 * Notification.createNotification, and any other value posts nothing.
 */
package com.belvidex.model.fcm;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.belvidex.R;

import java.util.HashMap;

public class NotificationChat {

    public static void notificationForChat(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        // A payload missing the "chat" key makes this String switch throw NullPointerException.
        switch (hashMap.get("chat"))
        {
            case "help":
                notificationChatHelp(context, hashMap, intent);
                break;

        }

    }

    public static void notificationChatHelp(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        Notification.createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.newmessage),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));

    }
}
