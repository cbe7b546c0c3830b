package com.belvidex.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.model.SessionManager;
import com.belvidex.model.SyncNotifs;
import com.belvidex.model.databases.DatabaseParent;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * A viewer phone for the screen tests: the app started and signed in on the cameras screen, and
 * optionally paired with a camera whose side is played over HTTP.
 */
class Viewer {

    /**
     * The phone of the previous Viewer, closed when the next one starts.
     */
    private static ActivityController<MainActivity> last;

    final MainActivity activity;
    DeviceCam cam;
    String camToken;

    Viewer(String phone) throws Exception {
        Backend.get();
        // One phone at a time: the last one is closed (its push channel and receiver with it), and
        // the new one, a new process, opens its own database.
        Start.end(last);
        if (DatabaseParent.db != null) DatabaseParent.db.close();
        DatabaseParent.db = null;
        last = Start.launch(phone);
        activity = last.get();
        // Up to 40 s, since both the start and the sign-in must finish before the cameras screen
        // counts.
        until(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment && SessionManager.getSession(activity).getIsLogged(), 40);
    }

    /**
     * The camera signs in and accepts the viewer's invitation; the viewer confirms the answer's
     * dialog, which stores the camera.
     */
    DeviceCam pair(String camPhone) throws Exception {
        // The camera signs in over HTTP; its bearer authorizes its later calls and the reading of
        // its pushes.
        JSONObject camera = http("users/login", null, "tel_id=" + camPhone + "&tel_nom=Garage");
        camToken = camera.getString("bearer");
        final String idCam = camera.getString("id_user");
        // The viewer invites with its own access token, naming the camera's room.
        http("rooms/invitation", SessionManager.getSession(activity).getString("accesstoken", ""), "id_room=" + camera.getString("id_room"));
        http("rooms/invitation/accept", camToken, "id_user_cible=" + SessionManager.getSession(activity).getString("id_user", ""));
        confirmPush();
        // The condition also sets cam, to the camera found in the in-memory list once the
        // confirmation stored it.
        until(() -> (cam = find(idCam)) != null, 10);
        run(0.5);
        return cam;
    }

    /**
     * Waits for a push from the other phone. Missed on a push channel not yet open, it comes with
     * the missed notifications.
     */
    void awaitPush(Callable<Boolean> arrived) throws Exception {
        // Up to four waits of 5 s, none if the push is already there; from the second on, missed
        // notifications are asked for again.
        for (int i = 0; i < 4 && !arrived.call(); i++) {
            if (i > 0) SyncNotifs.syncNotifs(activity);
            try {
                until(arrived, 5);
            } catch (AssertionError e) {
                // asked again
            }
        }
        // With no time left this throws an AssertionError almost at once if the push never came.
        until(arrived, 0);
    }

    void confirmPush() throws Exception {
        awaitPush(() -> dialogView(R.id.confirm_button) != null);
        dialogView(R.id.confirm_button).performClick();
    }

    /**
     * Null while the list is not loaded or holds no camera with this id.
     */
    private static DeviceCam find(String idUser) {
        if (DeviceCams.listDeviceCams != null)
            for (DeviceCam deviceCam : DeviceCams.listDeviceCams)
                if (deviceCam.idUser.equals(idUser)) return deviceCam;
        return null;
    }

    /**
     * An alert as it arrives from the camera over the data channel, expiring in the given hours.
     */
    void alert(String identifiant, String date, int hours) throws Exception {
        cam.onReceived(alertData(identifiant, date, hours), cam.idUser);
        run(0.5);
    }

    static HashMap<String, String> alertData(String identifiant, String date, int hours) {
        HashMap<String, String> data = new HashMap<>();
        data.put("type", "alert-video");
        data.put("identifiant", identifiant);
        data.put("title", date);
        data.put("date_creation", date);
        // Expiry counted in hours since the epoch: the current hour count plus the given hours,
        // 100 hours ahead in the settings test.
        data.put("date_expiration", String.valueOf(System.currentTimeMillis() / 3600000 + hours));
        for (String flag : new String[]{"is_sound", "is_fire", "is_flood", "is_phone", "is_crying", "is_human", "is_animals", "is_engines"})
            data.put(flag, "0");
        // Only motion is set, so the alert is a motion detection.
        data.put("is_motion", "1");
        return data;
    }

    /**
     * The alert's video received in full: a 12.75 s video whose duration and frame the host gives.
     */
    File video(String identifiant) throws Exception {
        File video = new File(activity.getFilesDir(), "video_" + identifiant + ".mp4");
        try (OutputStream out = new FileOutputStream(video)) {
            // The file only has to exist; its duration and frame come from the registered
            // metadata.
            out.write(new byte[100]);
        }
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // The duration is registered for both the Uri and the path source, so either way of
        // opening the file finds 12750 ms, that is 12.75 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, android.net.Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, "12750");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12750");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        // The frame at 6,375,000 µs, which is 6.375 s, half of the 12.75 s duration.
        ShadowMediaMetadataRetriever.addFrame(source, 6375000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        cam.onVideoReceived(identifiant, video.getAbsolutePath());
        run(0.5);
        return video;
    }

    /**
     * The pushes the camera (no push channel open) has been sent, by their type.
     */
    HashMap<String, JSONObject> cameraPushes() throws Exception {
        HashMap<String, JSONObject> pushes = new HashMap<>();
        // A later push of the same type replaces an earlier one in the map.
        JSONArray notifs = http("users/sync_notifs", camToken, "").getJSONArray("notifs");
        for (int i = 0; i < notifs.length(); i++)
            pushes.put(notifs.getJSONObject(i).getString("type"), notifs.getJSONObject(i));
        return pushes;
    }

    /**
     * A view of the dialog this phone showed last, or null.
     */
    View dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first; a dialog belongs to this phone only if unwrapping its context reaches this
        // activity.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
            // The newest dialog of this phone decides: if it is no longer showing, older ones are
            // not looked at.
            if (context == activity) return dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
        }
        return null;
    }

    void shows(final Class<?> screen) throws Exception {
        // The fragment's view must exist too, or its views could not be found yet.
        until(() -> screen.isInstance(activity.getCurrentFragment()) && activity.getCurrentFragment().getView() != null, 10);
        run(0.5);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run(0.5);
    }

    /**
     * Runs the main looper in step with the clock.
     */
    static void run(double seconds) throws Exception {
        // Runs at least once, even for zero seconds; each turn moves the looper clock 20 ms and
        // sleeps 10 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void until(Callable<Boolean> condition, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.call()) {
            // The condition is checked before the deadline, so one already true passes even with
            // zero seconds.
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + seconds + " s");
            run(0.05);
        }
    }

    static JSONObject http(String route, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.get().port() + "/" + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Error bodies are parsed too, so a refused call returns its JSON instead of throwing.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // The "\\A" delimiter reads the whole body as one token.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
}
