/*
 * Runs the app as the viewer against a camera user driven by OtherPhone, through a local backend
 * and a real peer link. Each test starts with cameraOf under its own phone name and lets the
 * camera answer the app's offer. It then sends data-channel messages from the camera's link, or
 * restarts the app, and checks what the app stores or shows: battery and avatar on the camera's
 * row, a new link after a restart, an alert video sent in pieces, and a live call whose remote
 * picture is checked at its centre pixel.
 */
package com.belvidex.webrtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.PhoneHardware;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.webRTC.PeerConnectionVideoAudio;
import com.belvidex.model.webRTC.PeerConnectionVideoAudioCallback;
import com.belvidex.model.webRTC.SendDataChannelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import static com.belvidex.webrtc.OtherPhone.idle;
import static com.belvidex.webrtc.OtherPhone.middle;
import static com.belvidex.webrtc.OtherPhone.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the viewer; the camera is played by OtherPhone. */
@RunWith(RobolectricTestRunner.class)
public class ViewerLinkTest {

    @Test
    public void theCameraLinksToItsRowWithBatteryAndAvatar() throws Exception {
        OtherPhone camera = OtherPhone.cameraOf("viewer-row");
        MainActivity app = camera.app;
        TextView state = app.findViewById(R.id.description);
        // Before the camera answers, the row's description shows the connecting text.
        assertEquals(app.getString(R.string.connecting), state.getText().toString());

        camera.answer();
        until(() -> state.getText().toString().equals(app.getString(R.string.connected)), 10);

        // The battery level travels as the string 42 and the app holds it as a number on the first
        // camera.
        SendDataChannelData.send(map("type", "battery", "value", "42"), camera.pc);
        // A 32 by 24 all-red bitmap is sent as a string; the app writes it as avatar_ plus the
        // camera user's id plus .png under Config.ROOT_FILE, and its pixel (5, 5) must still have
        // red above 240 and green below 20.
        Bitmap red = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        SendDataChannelData.send(map("type", "avatar-bitmap", "bitmap", ImageHelper.bitMapToString(red)), camera.pc);
        File avatar = new File(Config.ROOT_FILE, "avatar_" + camera.idUser + ".png");
        until(avatar::exists, 10);
        byte[] png = Files.readAllBytes(avatar.toPath());
        int saved = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(5, 5);
        assertTrue(Color.red(saved) > 240 && Color.green(saved) < 20);
        assertEquals(42, (int) DeviceCams.listDeviceCams.get(0).powerBattery);
        assertEquals(View.VISIBLE, app.findViewById(R.id.battery_view).getVisibility());
    }

    @Test
    public void aViewerStartedAgainLinksWithoutRefresh() throws Exception {
        OtherPhone camera = OtherPhone.cameraOf("viewer-again");
        camera.answer();
        // Start's private static running holds the first activity's controller; its lifecycle is
        // ended so that activity is gone before the second start.
        Field running = Start.class.getDeclaredField("running");
        running.setAccessible(true);
        ((ActivityController<?>) running.get(null)).pause().stop().destroy();
        // The first link's candidates that came after it opened.
        camera.notifs();

        // The later start sends its offer and opens the push channel in onCreate; the camera's
        // answer comes on that channel before onResume registers the push receiver.
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).create();
        // OtherPhone now acts on the new activity, and pc is cleared so relay waits for the new
        // offer and answer builds a new link.
        camera.app = later.get();
        camera.pc = null;
        Handler main = new Handler(Looper.getMainLooper());
        // Checks every 100 ms on the main looper until this end has built its link, then starts
        // and resumes the activity 3 s later, while relay's answer is already on its way.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (camera.pc == null)
                    main.postDelayed(this, 100);
                else
                    main.postDelayed(() -> later.start().resume(), 3000);
            }
        });
        // answer runs the looper while it waits, which drives the posted steps above.
        camera.answer();

        TextView state = camera.app.findViewById(R.id.description);
        until(() -> state.getText().toString().equals(camera.app.getString(R.string.connected)), 10);
        later.pause().stop().destroy();
    }

    @Test
    public void anAlertVideoReachesTheViewerWhichAcknowledgesIt() throws Exception {
        OtherPhone camera = OtherPhone.cameraOf("viewer-alert");
        camera.answer();
        File video = File.createTempFile("alert", ".mp4");
        // Three full message sizes plus 5 bytes, so the video cannot fit in three messages of that
        // size; the fixed seed keeps the content the same on every run.
        byte[] content = new byte[3 * Config.SIZEWEBRTCMESSAGEBYTES + 5];
        new Random(7).nextBytes(content);
        Files.write(video.toPath(), content);
        Alert alert = new Alert();
        // The identifiant ends with the camera user's id; the test finds the alert by it in both
        // the events and Alerts.
        alert.identifiant = "4242_" + camera.appUser;
        alert.idUser = camera.appUser;
        alert.videoPath = video.getPath();
        alert.title = "2024-05-01 10:00:00";
        alert.dateCreation = alert.title;
        // Expiry as a count of hours since the epoch, 168 hours after now.
        alert.dateExpiration = (int) (System.currentTimeMillis() / 3600000 + 168);
        alert.isHuman = true;

        SendDataChannelData.sendVideosAlerts(camera.pc, new ArrayList<>(Collections.singletonList(alert)), camera.app);

        // The viewer's acknowledgement shows as an onAlertReceived callback on the camera's end
        // whose logged arguments include the identifiant.
        until(() -> camera.events.stream().anyMatch(e -> e.startsWith("onAlertReceived") && e.contains(alert.identifiant)), 15);
        Alert stored = Alerts.getAlert(alert.identifiant, camera.app);
        assertTrue(stored.isHuman);
        // The stored video must match byte for byte, so every piece arrived and was joined in
        // order.
        assertArrayEquals(content, Files.readAllBytes(new File(stored.videoPath).toPath()));
    }

    @Test
    public void theLiveViewShowsTheCamerasPictureUntilTheViewerEndsIt() throws Exception {
        OtherPhone camera = OtherPhone.cameraOf("viewer-live");
        MainActivity app = camera.app;
        camera.answer();
        // The camera's row is found by its tag, the camera user's id.
        View row = app.getWindow().getDecorView().findViewWithTag(camera.idUser);

        // A camera busy with another viewer answers already-in-call; leaving ends nothing there.
        row.performClick();
        // Clicking the row makes the app send its first call message, seen here as an
        // onWebRTCMessage map.
        until(() -> !camera.webrtc.isEmpty(), 10);
        assertTrue(camera.told("enableSpeaker"));
        SendDataChannelData.send(map("type", "already-in-call"), camera.pc);
        until(() -> OtherPhone.dialog() != null, 10);
        assertEquals(app.getString(R.string.alreadyincall),
                ((TextView) OtherPhone.dialog().findViewById(R.id.content_text)).getText().toString());
        OtherPhone.dialog().dismiss();
        app.findViewById(R.id.full_screen_end).performClick();
        // After ending, the list fragment is back and the camera was never told videoCallEnd.
        idle(1);
        assertTrue(app.getCurrentFragment() instanceof ListDeviceCamFragment);
        assertFalse(camera.told("videoCallEnd"));

        // The camera's end of the call, as its VideoCallFragment makes it.
        camera.webrtc.clear();
        // A second click starts a new call; the earlier maps were cleared, so webrtc.get(0) is
        // this call's first and gives the identifiant the call uses.
        row.performClick();
        until(() -> !camera.webrtc.isEmpty(), 10);
        // The local preview renderer and an EGL context, shared with the call's capture.
        SurfaceViewRenderer preview = new SurfaceViewRenderer(app);
        EglBase eglBase = EglBase.create();
        preview.init(eglBase.getEglBaseContext(), null);
        PeerConnectionVideoAudio call = new PeerConnectionVideoAudio(app, camera.pc,
                Long.parseLong(camera.webrtc.get(0).get("identifiant")), preview, null);
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        // Captures from the first name Camera1Enumerator lists; its frames come from the
        // previewing camera that the test feeds below.
        call.startLocalMedia(enumerator.createCapturer(enumerator.getDeviceNames()[0], null), eglBase);
        // parsed counts the maps already handed to the call, kept in an array so the lambda can
        // change it; each check parses only new ones until startVideo is logged.
        int[] parsed = {0};
        until(() -> {
            while (parsed[0] < camera.webrtc.size())
                new PeerConnectionVideoAudioCallback().parse(camera.webrtc.get(parsed[0]++), call);
            return camera.told("startVideo");
        }, 15);
        call.setVideoEnabled(true);
        View remote = app.findViewById(R.id.full_screen_video);
        // A 320 by 240 frame in a 4:2:0 layout: 76800 bytes of one value, then 38400 bytes of
        // alternating pairs, 115200 bytes in all.
        byte[] redFrame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(redFrame, 0, 320 * 240, (byte) 81);
        for (int i = 320 * 240; i < redFrame.length; i += 2) {
            redFrame[i] = (byte) 240;
            redFrame[i + 1] = (byte) 90;
        }
        until(() -> {
            // Each check pushes a fresh copy of the frame into the previewing camera's callback,
            // until the remote view's centre has red above 200 and green below 60.
            shadowOf(PhoneHardware.PhoneCamera.previewing).invokePreviewCallback(redFrame.clone());
            return Color.red(middle(remote)) > 200 && Color.green(middle(remote)) < 60;
        }, 15);

        // Ending from the app now tells the camera videoCallEnd and returns to the list.
        app.findViewById(R.id.full_screen_end).performClick();
        until(() -> camera.told("videoCallEnd"), 10);
        assertTrue(app.getCurrentFragment() instanceof ListDeviceCamFragment);
        // The camera-side call is closed and the looper run so its teardown proceeds before the
        // test ends.
        call.close();
        idle(0.5);
    }

    /**
     * Alternating keys and values, e.g. (type, battery, value, 42) gives two entries; an odd count
     * throws.
     */
    static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
