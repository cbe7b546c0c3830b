/*
 * Robolectric tests that drive the camera phone's MainActivity against the shared backend server,
 * with each viewer phone played over HTTP. Each test launches a fresh signed-in camera and has
 * viewers invite it, accepting each invitation through the shown dialog. It then grants camera and
 * microphone and feeds synthetic frames, loudness or sound buffers through Start, checking the
 * alert rows in the camera's database and the pushes viewers fetch. until() is the shared clock
 * for all waiting: it advances the main looper while real time passes, so posted UI work and
 * background threads both progress.
 */
package com.belvidex.camera;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.Backend;
import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.PhoneHardware;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.databases.DatabaseParent;
import com.belvidex.model.engineer.EngineerManager;
import com.belvidex.model.engineer.algorithms.AudioAlgorithm;
import com.belvidex.model.helper.PermissionHelper;
import com.belvidex.model.requete.Router;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 14 on the camera phone: its camera and microphone raise alerts for the viewers whose
 * settings and timetable allow them, recorded into a video with one alert row per viewer, and the
 * server hears of alerts, of the video limit and of a low battery. Viewers are played over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPhoneTest {

    /**
     * Set by camera() and read by every helper that touches the app, so each test must call
     * camera() before the others.
     */
    private MainActivity activity;

    @Test
    public void aChangingPictureRaisesAMotionAlertAndAStillOneNothing() throws Exception {
        ActivityController<MainActivity> controller = camera("cam-motion");
        Viewer viewer = accept(controller, new Viewer("cam-motion-viewer"));
        // A permission dialog closed without an answer gives empty results: nothing is granted.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CAMERA, new String[0], new int[0]);
        // getBoolean's default of false also covers a key that was never written, so an absent
        // flag passes too.
        assertFalse(SessionManager.getSession(activity).getBoolean("perm_ok", false));
        // Granting only after the refusal check means the resume that follows is the first to see
        // both permissions.
        allowCameraAndMicrophone(controller);

        ListView viewers = activity.findViewById(R.id.listViewClients);
        // The accepted viewer's room id is the text of the first row in the clients list.
        assertEquals(viewer.idRoom, ((TextView) viewers.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(PhoneHardware.PhoneCamera.previewing);

        byte[] still = Start.frame(grey(140));
        // The condition never holds, so feed runs the full 3000 ms showing only this one frame.
        feed(() -> false, 3000, still);
        // The preview shows the frame (turned upright) and nothing was recorded.
        Bitmap preview = ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
        // Pixel (120, 160) is the middle of the 240x320 picture, and a tolerance of 3 grey levels
        // is allowed around 140.
        assertEquals(140, Color.red(preview.getPixel(120, 160)), 3);
        assertEquals(0, cameraAlerts().size());

        // feed shows each frame for 250 ms in turn: 0 to 249 ms grey 40, 250 to 499 ms grey 200,
        // 500 ms grey 120, 750 ms grey 140, then the cycle repeats.
        byte[][] changing = {Start.frame(grey(40)), Start.frame(grey(200)), Start.frame(grey(120)), still};
        assertTrue(feed(() -> cameraAlerts().size() > 0, 60000, changing));
        Alert alert = cameraAlerts().get(0);
        assertTrue(alert.isMotion);
        assertEquals(viewer.idUser, alert.idUser);
        assertTrue(new File(alert.videoPath).length() > 0);
        assertTrue(alert.videoPath.startsWith(Config.ROOT_FILE.getPath()));
        // The identifiant in the server's push must match the local row, which ties the camera's
        // alert to what the viewer receives.
        JSONObject push = viewer.push("detect-something");
        assertEquals(alert.identifiant, push.getString("identifiant"));
        assertEquals("1", push.getString("is_motion"));
        // The lifecycle is ended so the next test can launch its own activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void aLoudSoundFollowsEachViewersSettingsTimetableAndVideoLimit() throws Exception {
        ActivityController<MainActivity> controller = camera("cam-sound");
        Viewer allowed = accept(controller, new Viewer("cam-sound-a")), alsoAllowed = accept(controller, new Viewer("cam-sound-b"));
        Viewer switchedOff = accept(controller, new Viewer("cam-sound-off")), blocked = accept(controller, new Viewer("cam-sound-blocked"));
        // switchedOff is left out of this loop and is later expected to get no detection push.
        for (Viewer viewer : new Viewer[]{allowed, alsoAllowed, blocked})
            viewer.call("users/detection", "id_user_cible", viewer.camera, "detect_motion", "0", "detect_sound", "1",
                    "detect_fire", "0", "detect_flood", "0", "detect_human", "0", "detect_crying", "0",
                    "detect_phone", "0", "detect_animals", "0", "detect_engines", "0");
        // This half hour and the next are blocked for one viewer.
        Calendar now = Calendar.getInstance();
        // The slot is the half-hour row of the day times NUMBER_COLS, plus a day column in which
        // Monday is 1 and Sunday 7. For example, Wednesday (DAY_OF_WEEK 4) at 14:45 gives row
        // 14*2+1 = 29 and column (4+5)%7+1 = 3. Adding NUMBER_COLS moves to the same day's next
        // half hour.
        int slot = (now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30) * Config.NUMBER_COLS
                + (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        blocked.call("users/timetable/update", "id_user_cible", blocked.camera,
                "liste_indices_negatifs", slot + "," + (slot + Config.NUMBER_COLS));
        // Waits until the camera has synced both the blocked slot and the allowed viewer's sound
        // setting, so detection runs under the new rules.
        assertTrue(until(() -> Clients.getClient(blocked.idUser, activity).getIndices(activity).contains(slot)
                && Clients.getClient(allowed.idUser, activity).detectSound, 30000));
        allowCameraAndMicrophone(controller);

        // The microphone has heard quiet for a while (as after 20 s), then something loud.
        hearLoudSound();
        assertTrue(until(() -> cameraAlerts().size() >= 2, 60000));
        List<Alert> alerts = cameraAlerts();
        // The wait asks for at least two rows; exactly two proves neither switchedOff nor blocked
        // got an alert.
        assertEquals(2, alerts.size());
        assertEquals(new HashSet<>(Arrays.asList(allowed.idUser, alsoAllowed.idUser)),
                new HashSet<>(Arrays.asList(alerts.get(0).idUser, alerts.get(1).idUser)));
        // Both alerts came while one video was recorded: they share it.
        assertEquals(alerts.get(0).videoPath, alerts.get(1).videoPath);
        assertTrue(alerts.get(0).isSound && new File(alerts.get(0).videoPath).length() > 0);
        assertEquals("1", allowed.push("detect-something").getString("is_sound"));
        assertFalse(switchedOff.hasPush("detect-something"));
        assertFalse(blocked.hasPush("detect-something"));

        // At 24 stored videos nothing more is recorded; the viewers that would get one hear of it.
        for (int i = 0; i < 22; i++) {
            Alert stored = new Alert();
            stored.identifiant = "limit" + i;
            stored.videoPath = alerts.get(0).videoPath;
            stored.registerAlertFromCamera(activity, new ArrayList<>(Clients.getClients(activity).subList(0, 1)));
        }
        hearLoudSound();
        allowed.push("limit-videos");
        assertFalse(switchedOff.hasPush("limit-videos"));
        // Still 24 rows: the second loud sound raised no alert row.
        assertEquals(24, cameraAlerts().size());

        // Battery low is told to every viewer.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // Every viewer gets battery-low, including switchedOff and blocked, and each push names
        // the camera in id_user_cible.
        for (Viewer viewer : new Viewer[]{allowed, alsoAllowed, switchedOff, blocked})
            assertEquals(viewer.camera, viewer.push("battery-low").getString("id_user_cible"));
        controller.pause().stop().destroy();
    }

    @Test
    public void soundThatComesWhileItsAnalysisWaitsIsOnlyRecorded() throws Exception {
        ActivityController<MainActivity> controller = camera("cam-audio-queue");
        // The analysis thread is busy: what is handed to it waits.
        List<Runnable> waiting = new ArrayList<>();
        // The field is swapped by reflection for an executor that only queues tasks, so the test
        // decides when analysis runs.
        Field executor = EngineerManager.class.getDeclaredField("algorithmExecutor");
        executor.setAccessible(true);
        executor.set(MainActivity.engineerManager, (Executor) waiting::add);
        byte[] sound = new byte[4096];
        // Three sounds arriving before the first task has run leave a single queued task.
        for (int i = 0; i < 3; i++) MainActivity.engineerManager.newSound(sound, Start.QUIET, sound.length);
        assertEquals(1, waiting.size());
        waiting.get(0).run();
        // With the first task run, the next sound is handed over again as a second task.
        MainActivity.engineerManager.newSound(sound, Start.QUIET, sound.length);
        assertEquals(2, waiting.size());
        waiting.get(1).run();
        controller.pause().stop().destroy();
    }

    /** A first start of the camera phone, signed in on the cameras screen. */
    private ActivityController<MainActivity> camera(String name) throws Exception {
        // The first call starts the server; later tests reuse the running one.
        Backend.get();
        // Clears the database handle that an earlier test left in the static field.
        DatabaseParent.db = null;
        ActivityController<MainActivity> controller = Start.launch(name);
        activity = controller.get();
        // Sign-in counts as done once the session has a room_id and a fragment is shown.
        assertTrue(until(() -> SessionManager.getSession(activity).getString("room_id", null) != null
                && activity.getCurrentFragment() != null, 60000));
        return controller;
    }

    /**
     * The viewer invites the camera by its id, and the camera's user accepts. A push that came
     * before the push channel opened is fetched when the app resumes.
     */
    private Viewer accept(ActivityController<MainActivity> controller, Viewer viewer) throws Exception {
        String idRoom = SessionManager.getSession(activity).getString("room_id", null);
        // The invitation answer names the camera's user as id_user_cible, and later routes address
        // the camera by this id.
        viewer.camera = viewer.call("rooms/invitation", "id_room", idRoom).getString("id_user_cible");
        // Built exactly as dialog() compares it: the string resource, a space, the viewer's room
        // id and a question mark.
        String question = activity.getString(R.string.newinvitationfrom) + " " + viewer.idRoom + "?";
        // If the dialog is missing after 5 s, a pause and resume makes the app fetch pushes that
        // came earlier.
        if (!until(() -> dialog(question) != null, 5000)) controller.pause().resume();
        assertTrue(until(() -> dialog(question) != null, 30000));
        dialog(question).findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> Clients.getClient(viewer.idUser, activity) != null
                && activity.getCurrentFragment() instanceof WhileRecordingCameraFragment, 30000));
        // Blocks until the server has told the viewer of the acceptance, leaving that push in its
        // list.
        viewer.push("accepted-invitation");
        return viewer;
    }

    private Dialog dialog(String text) {
        // Only dialogs still showing are checked, and the first one whose content_text matches is
        // returned; otherwise the result is null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(R.id.content_text) : null;
            if (message != null && message.getText().toString().equals(text)) return dialog;
        }
        return null;
    }

    /** The user allows the permission dialog: the app pauses while it shows, then resumes. */
    private void allowCameraAndMicrophone(ActivityController<MainActivity> controller) {
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller.resume();
    }

    private void hearLoudSound() throws InterruptedException {
        // Quiet windows (the loudness of each sample, 44.1 samples a ms) fill the memory.
        Arrays.fill(AudioAlgorithm.audioMemory, Start.QUIET * 441 / 10);
        // Setting the index past SIZE_MEMORY makes the quiet history count as complete, as after
        // 20 s of listening.
        AudioAlgorithm.indice = AudioAlgorithm.SIZE_MEMORY + 1;
        // The quiet lasts 1.5 s, then loudness 10000 for 2.5 s; it returns to QUIET so later sound
        // is quiet again.
        until(() -> false, 1500);
        Start.loudness = 10000;
        until(() -> false, 2500);
        Start.loudness = Start.QUIET;
    }

    private List<Alert> cameraAlerts() {
        List<Alert> alerts = new ArrayList<>();
        // The cursor is closed by try-with-resources, and each row becomes one Alert.
        try (Cursor cursor = new DatabaseAlerts(activity).getAlertsAsCamera()) {
            while (cursor.moveToNext()) alerts.add(new Alert(cursor));
        }
        return alerts;
    }

    private static Bitmap grey(int level) {
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(level, level, level));
        return picture;
    }

    /** Shows the frames to the camera in turn, a quarter second each, one every 100 ms. */
    private static boolean feed(BooleanSupplier condition, long ms, byte[]... frames) throws InterruptedException {
        long start = System.currentTimeMillis();
        return until(() -> {
            // The frame index is the elapsed time over 250, modulo the frame count. At 600 ms with
            // four frames, 600/250 = 2 and 2%4 = 2, so the third frame is shown.
            Start.showCamera(frames[(int) ((System.currentTimeMillis() - start) / 250 % frames.length)]);
            return condition.getAsBoolean();
        }, ms);
    }

    /** Runs the main looper, the clock moving with real time, until the condition holds. */
    private static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 100 ms and runs the tasks that fall due. The real
            // sleep afterwards lets background threads work, and the loop stops early once the
            // condition holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** A viewer phone played over HTTP; its pushes are taken with users/sync_notifs. */
    private static class Viewer {

        /**
         * Taken from the login answer; camera is filled in by accept().
         */
        final String idUser, idRoom, bearer;
        String camera;
        /**
         * hasPush appends everything it fetches and never clears, so a push seen once stays found.
         */
        private final List<JSONObject> pushes = new ArrayList<>();

        Viewer(String telId) throws Exception {
            // Login is sent with an empty bearer, so the header is just "Bearer ".
            JSONObject login = post("", "users/login", "tel_id", telId);
            idUser = login.getString("id_user");
            idRoom = login.getString("id_room");
            bearer = login.getString("bearer");
        }

        boolean hasPush(String type) throws Exception {
            JSONArray notifs = call("users/sync_notifs").getJSONArray("notifs");
            for (int i = 0; i < notifs.length(); i++) pushes.add(notifs.getJSONObject(i));
            for (JSONObject push : pushes) if (push.getString("type").equals(type)) return true;
            return false;
        }

        JSONObject push(String type) throws Exception {
            // BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
            // AssertionError.
            assertTrue("push " + type, until(() -> {
                try {
                    return hasPush(type);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 30000));
            // After the assertion a match exists, so the first push of that type is returned.
            for (JSONObject push : pushes) if (push.getString("type").equals(type)) return push;
            return null;
        }

        JSONObject call(String route, String... keyValues) throws Exception {
            return post(bearer, route, keyValues);
        }

        private static JSONObject post(String bearer, String route, String... keyValues) throws Exception {
            StringBuilder form = new StringBuilder();
            // Arguments are key and value pairs; keys are written as given and values are
            // URL-encoded, so ("id_room", "a b") becomes id_room=a+b.
            for (int i = 0; i < keyValues.length; i += 2)
                form.append(i > 0 ? "&" : "").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(Router.BASE_URL + route).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // Enabling output makes HttpURLConnection send the form as a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an error status, so a failed route fails the test;
            // otherwise the body is parsed as one JSON object.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
