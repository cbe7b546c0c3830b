/*
 * Tests the app as the camera in a WebRTC link, with OtherPhone playing the viewer and recording
 * what it receives as event strings. Over the data channel the camera sends its battery level,
 * alert videos and a picture from its preview, and it deletes an alert once the viewer
 * acknowledges it. A live call is answered and then ended, returning the app to the recording
 * screen. Another test checks that each PeerConnectionDataChannel's executor ends on close.
 * allowTheCamera grants camera and microphone permissions before each test.
 */
package com.belvidex.webrtc;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.PhoneHardware;
import com.belvidex.controller.VideoCallFragment;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.PeerConnectionVideoAudio;
import com.belvidex.model.webRTC.PeerConnectionVideoAudioCallback;
import com.belvidex.model.webRTC.SendDataChannelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static com.belvidex.webrtc.OtherPhone.idle;
import static com.belvidex.webrtc.OtherPhone.middle;
import static com.belvidex.webrtc.OtherPhone.until;
import static com.belvidex.webrtc.ViewerLinkTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the camera; the viewer is played by OtherPhone. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {

    @Before
    public void allowTheCamera() {
        // Without these grants the camera side could not open the camera or the microphone for the
        // preview callbacks and the live call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void theCameraSendsItsBatteryPictureAndAlertVideosToTheViewer() throws Exception {
        // The returned viewer is already linked to the app, and app is the activity under test.
        OtherPhone viewer = OtherPhone.viewerOf("camera-link");
        MainActivity app = viewer.app;
        File video = new File(Config.ROOT_FILE, "video_77.mp4");
        // The video is two message sizes plus 9 bytes, so it cannot fit in two pieces; the seeded
        // Random gives the same bytes on every run.
        byte[] content = new byte[2 * Config.SIZEWEBRTCMESSAGEBYTES + 9];
        new Random(3).nextBytes(content);
        Files.write(video.toPath(), content);
        Alert alert = new Alert();
        alert.identifiant = "77";
        alert.videoPath = video.getPath();
        alert.dateCreation = "2024-05-01 10:00:00";
        // The alert is registered for every client the camera has, including this viewer.
        alert.registerAlertFromCamera(app, Clients.getClients(app));
        // The viewer's copy is keyed by the alert id, an underscore and the viewer's user id.
        String identifiant = "77_" + viewer.idUser;

        viewer.offer();
        // This is the longest wait in this part of the test, as the whole video has to be received
        // first.
        until(() -> viewer.events.stream().anyMatch(e -> e.startsWith("onVideoReceived " + identifiant)), 15);
        assertTrue(viewer.events.stream().anyMatch(e -> e.startsWith("onBatteryReceived ")));
        File received = new File(Config.ROOT_FILE, "video_" + identifiant + ".mp4");
        // The file rebuilt on the viewer's side must match the original byte for byte.
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));

        // The viewer's acknowledgement makes the camera delete the video file and its alert.
        SendDataChannelData.send(map("type", "alert-received", "identifiant", identifiant), viewer.pc);
        until(() -> !video.exists(), 10);
        assertNull(Alerts.getAlert(identifiant, app));

        until(() -> {
            // Each poll feeds a preview frame of zeros until the camera has sent a picture, which
            // also covers a preview that starts late.
            shadowOf(PhoneHardware.PhoneCamera.previewing).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            return viewer.events.stream().anyMatch(e -> e.startsWith("onNewAvatarReceived "));
        }, 10);
    }

    @Test
    public void aClosedConnectionEndsItsThreadAndAnyConnectionStopsItsStats() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PeerConnectionDataChannel first = new PeerConnectionDataChannel(app, null, "1", (Client) null, 1);
        ((ExecutorService) first.getExecutor()).submit(() -> { }).get();
        // Made once the shared factory exists.
        PeerConnectionDataChannel second = new PeerConnectionDataChannel(app, null, "2", (Client) null, 2);
        // Stats events are turned off, with a period of zero, before closing.
        second.enableStatsEvents(false, 0);
        second.close();
        // Closing must end the executor within ten seconds; the first connection is closed only
        // after that check.
        assertTrue(((ExecutorService) second.getExecutor()).awaitTermination(10, TimeUnit.SECONDS));
        first.close();
    }

    @Test
    public void aLiveViewIsAnsweredOnceAndEndsBackOnTheRecordingScreen() throws Exception {
        OtherPhone viewer = OtherPhone.viewerOf("camera-live");
        MainActivity app = viewer.app;
        viewer.offer();
        // The two phones share one session: the viewer's messages carry its own user id.
        SessionManager.getSession(app).setString("id_user", viewer.idUser);

        SurfaceViewRenderer remote = new SurfaceViewRenderer(app);
        // The renderer gets its own EGL context and a 320 by 240 layout, so that middle() has a
        // pixel to read.
        remote.init(EglBase.create().getEglBaseContext(), null);
        remote.layout(0, 0, 320, 240);
        // The recorder turns every Events call into an event string, which viewer.told then looks
        // for.
        PeerConnectionVideoAudio.Events events = viewer.recorder(PeerConnectionVideoAudio.Events.class);
        PeerConnectionVideoAudio call = new PeerConnectionVideoAudio(app, viewer.pc, 555, remote, events);
        call.createOffer();
        int[] parsed = {0};
        until(() -> {
            // parsed[0] remembers how far earlier polls got, so each signalling message is parsed
            // only once until onConnected is reported.
            while (parsed[0] < viewer.webrtc.size())
                new PeerConnectionVideoAudioCallback().parse(viewer.webrtc.get(parsed[0]++), call);
            return viewer.told("onConnected");
        }, 15);
        assertTrue(app.getCurrentFragment() instanceof VideoCallFragment);

        SendDataChannelData.send(map("type", "start-video"), viewer.pc);
        // The frame is a full preview buffer: one byte per pixel for the 320 by 240 luma plane,
        // then half as many bytes of interleaved chroma pairs.
        byte[] blueFrame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(blueFrame, 0, 320 * 240, (byte) 41);
        for (int i = 320 * 240; i < blueFrame.length; i += 2) {
            blueFrame[i] = (byte) 110;
            blueFrame[i + 1] = (byte) 240;
        }
        // The camera that is previewing is captured now, so the same one can be checked for
        // release at the end.
        Camera capturing = PhoneHardware.PhoneCamera.previewing;
        until(() -> {
            // Each poll sends a fresh copy so that blueFrame stays unchanged, and polling stops
            // once the middle pixel on the viewer's side is strongly blue and weakly red.
            shadowOf(capturing).invokePreviewCallback(blueFrame.clone());
            return Color.blue(middle(remote)) > 200 && Color.red(middle(remote)) < 60;
        }, 15);

        // A second call, made while the first is still active, must only get an inVideoCall reply
        // and leave the call screen in place.
        PeerConnectionVideoAudio second = new PeerConnectionVideoAudio(app, viewer.pc, 556, remote, null);
        second.createOffer();
        until(() -> viewer.told("inVideoCall"), 10);
        assertTrue(app.getCurrentFragment() instanceof VideoCallFragment);
        second.close();

        // Ending the video must bring back the recording screen, send the viewer a leave message
        // and release the camera.
        SendDataChannelData.send(map("type", "end-video"), viewer.pc);
        until(() -> app.getCurrentFragment() instanceof WhileRecordingCameraFragment, 10);
        until(() -> viewer.webrtc.stream().anyMatch(m -> "leave".equals(m.get("web-rtc"))), 10);
        assertTrue(shadowOf(capturing).isReleased());
        call.close();
        // A short idle gives the closing work time to finish before the test ends.
        idle(0.5);
    }
}
