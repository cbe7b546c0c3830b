/*
 * Robolectric tests hand data messages straight to MyFirebaseMessagingService and read the
 * notifications held by the shadow NotificationManager. The first test stores camera 9001 and
 * checks that a push posts nothing while the app is in front. It then moves the activity to the
 * background and sends each push type, checking after each that exactly one notification is
 * present with the expected text. The detection's notification offers a pause action that opens
 * that camera's settings. The second test checks that an update-timetable push posts nothing.
 */
package com.belvidex.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.SettingsFragment;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {

    private ActivityController<MainActivity> controller;

    /** The camera stored for the first test does not outlive it. */
    @After
    public void forgetCamera() {
        // Runs after each test, including the one that stores no camera.
        new DatabaseDeviceCams(controller.get()).deleteEntry("id_user", "9001");
    }

    @Test
    public void eachPushTypeShowsItsNotificationInTheBackgroundAndPauseOpensTheSettings() throws Exception {
        MainActivity activity = start("notif-phone-1");
        HashMap<String, String> camera = new HashMap<>();
        camera.put("id_user", "9001");
        camera.put("nom", "Garden");
        camera.put("id_room", "garden");
        new DatabaseDeviceCams(activity).insertEntry(camera);

        // In the foreground a battery-low push posts no notification.
        push("type=battery-low");
        assertTrue(notifications().isEmpty());

        Start.background(controller);
        // Each row pairs a push, written as space-separated key=value pairs, with the text its
        // notification must show; a web-rtc offer shows the new-invitation text and add_paiement
        // the new-message text. The detection targets the stored camera 9001 and sets is_motion
        // and is_crying, and the crying text is expected.
        String[][] pushes = {
                {"type=new-invitation", activity.getString(R.string.newinvitation)},
                {"type=refuse-invitation", activity.getString(R.string.refuse_invitation)},
                {"type=chat chat=help msg=hi", activity.getString(R.string.newmessage)},
                {"type=web-rtc web-rtc=offer", activity.getString(R.string.newinvitation)},
                {"type=web-rtc web-rtc=answer", activity.getString(R.string.newanswer)},
                {"type=battery-low", activity.getString(R.string.batterylow)},
                {"type=memory-low", activity.getString(R.string.memorylow)},
                {"type=add_paiement", activity.getString(R.string.newmessage)},
                {"type=limit-videos", activity.getString(R.string.limitvideos)},
                {"type=detect-something id_user_cible=9001 is_sound=0 is_motion=1 is_engines=0 is_animals=0"
                        + " is_human=0 is_flood=0 is_phone=0 is_crying=1 is_fire=0", activity.getString(R.string.detcrying)}};
        // The count must be one after every push, so each notification takes the place of the one
        // before; the push string is the assertion message, naming the failing type.
        for (String[] pushAndText : pushes) {
            push(pushAndText[0]);
            assertEquals(pushAndText[0], 1, notifications().size());
            assertEquals(pushAndText[0], pushAndText[1], notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // The detection is the last push, so it is the one notification left.
        Notification detection = notifications().get(0);
        assertEquals(activity.getString(R.string.pause), detection.actions[0].title.toString());

        // The returned controller replaces the old one for the rest of the test.
        controller = Start.open(detection, activity.getString(R.string.pause));
        waitFor(() -> controller.get().getCurrentFragment() instanceof SettingsFragment);
        // The settings shown are those of camera 9001, the detection's id_user_cible.
        assertEquals("9001", ((SettingsFragment) controller.get().getCurrentFragment()).deviceCam.idUser);
    }

    @Test
    public void anUnknownPushTypeShowsNothing() throws Exception {
        start("notif-phone-2");
        Start.background(controller);
        push("type=update-timetable id_user_cible=1");
        assertTrue(notifications().isEmpty());
    }

    private MainActivity start(String phone) throws Exception {
        Backend.get();
        controller = Start.launch(phone);
        waitFor(() -> controller.get().getCurrentFragment() instanceof ListDeviceCamFragment);
        return controller.get();
    }

    /**
     * Polls in steps of 50 ms of looper time and 20 ms of real sleep, then asserts once, so
     * running out of time fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to a minute: the first start in a test JVM is slow on a busy machine.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The push service handing a message to the app's messaging service. */
    private static void push(String pairs) {
        // Pairs split on spaces and then on "=": "chat=help msg=hi" gives chat to help and msg to
        // hi, so neither character may appear in a value, and a pair without "=" throws.
        HashMap<String, String> data = new HashMap<>();
        for (String pair : pairs.split(" ")) {
            data.put(pair.split("=")[0], pair.split("=")[1]);
        }
        // A new service is built and created for each message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
