/*
 * Turns an FCM data payload into an Android notification. newNotification puts the payload under
 * the "data" extra of an intent to MainActivity and dispatches on its "type" value to a builder
 * method, which picks a text and icon and calls createNotification; that prepares the channel and
 * builder, optionally waits for a remote icon, then buildLastStageNotification attaches the tap
 * intent and posts. Every sender in this package passes a random id below 200000, so a new
 * notification seldom replaces an older one. Helpers also cancel notifications and test whether
 * the app is in the foreground.
 */
package com.belvidex.model.fcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.helper.StringHelper;
import com.belvidex.model.requete.DownloadImageSameThread;
import com.belvidex.model.requete.ImageListener;

import java.util.HashMap;
import java.util.List;

public class Notification {

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param context
     * @param hashMap
     */
    public static void newNotification(Context context, HashMap<String, String> hashMap)
    {
        ErrorHelper.logError("fcm received", "in background");

        // The tap intent opens MainActivity with the whole payload as a Serializable HashMap under
        // "data"; createNotification and buildLastStageNotification read it back from there, so it
        // must be set before dispatch.
        Intent intent = new Intent(context, MainActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", hashMap);

        intent.putExtras(bundle);

        // A payload without a "type" key makes this String switch throw NullPointerException; an
        // unknown type matches no case and posts nothing.
        switch (hashMap.get("type"))
        {
            case "chat":
                // Chat and web-rtc payloads are dispatched again on a sub-key of the same name.
                NotificationChat.notificationForChat(context, hashMap, intent);
                break;

            case "web-rtc":
                NotificationWebRTC.notificationForWebRTC(context, hashMap, intent);
                break;


            case "memory-low":
                notificationMemoryLow(context, hashMap, intent);
                break;

            case "battery-low":
                notificationBatteryLow(context, hashMap, intent);
                break;

            case "detect-something":
                notificationDetectSMTHG(context, hashMap, intent);
                break;

            case "refuse-invitation":
                notificationRefuseInvitation(context, hashMap, intent);
                break;

            case "new-invitation":
                notificationNewInvitation(context, hashMap, intent);
                break;

            case "add_paiement":
                notificationAddPaiement(context, hashMap, intent);
                break;

            case "limit-videos":
                notificationLimitVideos(context, hashMap, intent);
                break;

        }
    }

    public static void notificationMemoryLow(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        // Fixed texts with the app icon; the id is Math.random() scaled, e.g. 0.5 gives 100000, so
        // two notifications collide only when the same integer comes up.
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.memorylow),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }

    public static void notificationBatteryLow(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.batterylow),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }

    public static void notificationDetectSMTHG(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        // Stay 0 when no flag is "1", and getString(0) then throws Resources.NotFoundException, so
        // senders must set at least one flag.
        int resString = 0;
        int resImage = 0;

        // Every flag key read below must be present, since equals on a missing value throws
        // NullPointerException.
        boolean is_sound = hashMap.get("is_sound").equals("1");

        if (is_sound)
        {
            resString = R.string.detsound;
            resImage = R.drawable.sound;
        }

        // The checks run in a fixed order and each match overwrites the previous one, so the last
        // flag set wins: is_sound and is_fire both "1" give the fire text and image.
        if (hashMap.get("is_motion").equals("1"))
        {
            resString = R.string.detmotion;
            resImage = R.drawable.motion;
        }

        if (hashMap.get("is_engines").equals("1"))
        {
            resString = R.string.detengines;
            resImage = R.drawable.engines;
        }

        if (hashMap.get("is_animals").equals("1"))
        {
            resString = R.string.detanimals;
            resImage = R.drawable.animals;
        }
        if (hashMap.get("is_human").equals("1"))
        {
            resString = R.string.dethuman;
            resImage = R.drawable.human;
        }

        if (hashMap.get("is_flood").equals("1"))
        {
            resString = R.string.detflood;
            resImage = R.drawable.flood;
        }

        if (hashMap.get("is_phone").equals("1"))
        {
            resString = R.string.detphone;
            resImage = R.drawable.phone;
        }

        if (hashMap.get("is_crying").equals("1"))
        {
            resString = R.string.detcrying;
            resImage = R.drawable.crying;
        }

        if (hashMap.get("is_fire").equals("1"))
        {
            resString = R.string.detfire;
            resImage = R.drawable.fire;
        }

        // The "settings" action is the marker buildLastStageNotification checks to add the extra
        // settings button; the target user id also goes into the intent extras.
        intent.setAction("settings");
        intent.putExtra("id_user_cible", hashMap.get("id_user_cible"));

        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(resString),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), resImage));
    }

    public static void notificationNewInvitation(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.newinvitation),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }

    public static void notificationRefuseInvitation(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.refuse_invitation),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }

    public static void notificationAddPaiement(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.newmessage),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }

    public static void notificationLimitVideos(Context context, HashMap<String, String> hashMap, Intent intent)
    {
        createNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.limitvideos),
                (int) (Math.random() * 200000),
                intent,
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon));
    }


    /**
     * Builds the notification; the large icon is downloaded from the given url when one is set,
     * otherwise the given bitmap is used.
     */
    public static void createNotification(final Context context, String title, String body, final int identifiant, final Intent resultIntent,
                                          String icone, Bitmap bitmap)
    {
        final NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "channel-01";

        // From Android O a notification needs an existing channel; creating it again with the same
        // id on later calls does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "BelviDex",
                    NotificationManager.IMPORTANCE_HIGH);
            notifManager.createNotificationChannel(notificationChannel);
        }

        HashMap<String, String > data = (HashMap<String, String>) resultIntent.getExtras().get("data");

        // The app icon is the default large icon, replaced below when a url or bitmap is given;
        // the expanded view renders the body as HTML while the collapsed text shows it as given.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.list30)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(StringHelper.fromHtml(body)))
                .setLights(0x00ff, 4000, 100)
                .setContentTitle(title)
                .setContentText(body);

        // With a url, posting happens inside onImageReceived instead of before this method
        // returns; the image is requested at the chatimagewidth size in both dimensions and
        // cropped to a circle.
        if (icone != null)
        {
            int minDimension = (int) context.getResources().getDimension(R.dimen.chatimagewidth);

            DownloadImageSameThread task = new DownloadImageSameThread(context, icone, minDimension, minDimension);

            task.execute(new ImageListener() {
                @Override
                public void onImageReceived(Bitmap imageThatHasJustBeenCompressed) {
                    mBuilder.setLargeIcon(ImageHelper.transformCircle(imageThatHasJustBeenCompressed));

                    buildLastStageNotification(context, resultIntent, identifiant, mBuilder);
                }
            });
        }
        else if (bitmap != null)
        {
            // A given bitmap is cropped to a circle and the notification is posted at once.
            mBuilder.setLargeIcon(ImageHelper.transformCircle(bitmap));

            buildLastStageNotification(context, resultIntent, identifiant, mBuilder);
        }
        else {

            // With neither a url nor a bitmap, the app icon set on the builder stays.
            buildLastStageNotification(context, resultIntent, identifiant, mBuilder);
        }

    }


    public static void buildLastStageNotification(Context context, Intent resultIntent, int identifiant, NotificationCompat.Builder mBuilder)
    {
        // The accent colour is only applied from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        // Detection notifications get an extra action opening the detection settings
        if (resultIntent.getAction() != null && resultIntent.getAction() != null
                && resultIntent.getAction().equals("settings"))
        {
            // The extra button opens a separate MainActivity intent whose payload holds only type
            // "detect-something-settings" and the target user id copied from the original "data".
            Intent settingsIntent = new Intent(context, MainActivity.class);

            Bundle bundle = new Bundle();

            HashMap<String, String> hashMap = (HashMap<String, String>) resultIntent.getExtras().get("data");

            HashMap<String, String> settingsData = new HashMap<>();
            settingsData.put("type", "detect-something-settings");
            settingsData.put("id_user_cible", hashMap.get("id_user_cible"));

            bundle.putSerializable("data", settingsData);

            settingsIntent.putExtras(bundle);

            // Clearing the action after the check keeps the "settings" marker off the intent
            // MainActivity receives when the notification body is tapped.
            resultIntent.setAction("");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(settingsIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later pending intent that matches
            // this one (component and action; extras are not compared) replaces its extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Adds the pause button that fires the settings pending intent.
            mBuilder.addAction(R.drawable.pause, context.getString(R.string.pause), resultPendingIntent);
        }


        PendingIntent resultPendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent stack declared for MainActivity is placed under the intent, so Back after a
        // tap follows that parent chain.
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        // The same request code and flag rule applies, so earlier notifications with matching
        // intents open with the latest payload.
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // identifiant allows you to update the notification later on.
        mNotificationManager.notify(identifiant, mBuilder.build());
    }

    /**
     * To clear all the current notification
     * @param context
     */
    public static void clearAllNotification(Context context)
    {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, whatever its id.
        notifyMgr.cancelAll();
    }

    public static void clearNotification(Context context, int identifiant)
    {

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // identifiant must be the id passed to notify; the senders here use random ids, so a
        // caller has to keep the id to cancel one.
        notifyMgr.cancel(identifiant);
    }

    // The app counts as in background unless one of its packages runs in the foreground
    public static boolean appIsInBackground(Context context)
    {
        // Starts true, so an exception swallowed by the catch, such as a null process list,
        // reports the app as in background.
        boolean isInBackground = true;
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Above KITKAT_WATCH, a foreground process whose package list includes this app's
            // package name clears the flag.
            if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                for(ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses())
                {
                    if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        for(String activeProcess : processInfo.pkgList)
                        {
                            if(activeProcess.equals(context.getPackageName()))
                            {
                                isInBackground = false;
                            }
                        }
                    }
                }
            }
            else
            {
                // On older versions only the top activity of the most recent task is checked.
                List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if(componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }
        } catch (Exception e)
        {
        }

        return isInBackground;
    }


}
