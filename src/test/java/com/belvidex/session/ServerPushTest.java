/*
 * Checks that a call one phone makes about the other reaches that other phone as a push. The app
 * runs as the camera and a Phones.Peer plays the viewer. cameraOf links the pair first: it signs
 * the app in, waits for its push channel, has the peer invite the app's room, confirms the dialog
 * and waits for the peer's acceptance push. The first test follows camera-to-viewer pushes, and
 * the second applies viewer calls on the camera. Each test destroys its controller at the end.
 */
package com.belvidex.session;

import android.content.Intent;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.requete.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;

import static com.belvidex.session.Phones.channelOpen;
import static com.belvidex.session.Phones.assertDialog;
import static com.belvidex.session.Phones.idUser;
import static com.belvidex.session.Phones.tapDialog;
import static com.belvidex.session.Phones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 14 and the server's part of jobs 9, 10 and 12: calls about the other phone become its pushes. */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {

    /** The app as the camera of the viewer, after accepting its invitation. */
    private static ActivityController<MainActivity> cameraOf(Phones.Peer viewer, String phone) throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn(phone);
        MainActivity activity = controller.get();
        // The push channel has to be open before the invitation is sent, so that the invitation
        // arrives while this activity is running and its dialog can be tapped.
        assertTrue(until(() -> channelOpen(idUser(activity))));
        // The peer invites by the room id the app stored in its session at sign-in.
        viewer.call("rooms/invitation", "id_room", SessionManager.getSession(activity).getString("room_id", null));
        // The dialog text is rebuilt as the app shows it: the localized prefix, a space, the
        // viewer's room id and a question mark.
        tapDialog(activity.getString(R.string.newinvitationfrom) + " " + viewer.idRoom + "?", R.id.confirm_button);
        // Taking the viewer's accepted-invitation push means the pairing is complete before the
        // controller is handed back.
        viewer.push("accepted-invitation");
        return controller;
    }

    @Test
    public void theCameraReportsLowBatteryAndTheVideoLimitToItsViewers() throws Exception {
        Phones.Peer viewer = new Phones.Peer("report-viewer");
        ActivityController<MainActivity> controller = cameraOf(viewer, "report-camera");
        MainActivity activity = controller.get();

        // BatteryHelper, the manifest's receiver, sends batteryLow for each client.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The camera's call names the viewer as its target, but the push the viewer receives
        // carries the camera's own id in id_user_cible, so the viewer can tell which camera sent
        // it.
        assertEquals(idUser(activity), viewer.push("battery-low").getString("id_user_cible"));

        // What the detection sends once 24 videos are stored.
        HashMap<String, Object> args = new HashMap<>();
        args.put("id_user_cible", viewer.idUser);
        // The answer is ignored; the test only looks at the resulting push, which again names the
        // camera.
        Router.limitVideos.execute(activity, args, json -> { });
        assertEquals(idUser(activity), viewer.push("limit-videos").getString("id_user_cible"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theViewersSettingsTimetableChatAndDeletionReachTheCamera() throws Exception {
        Phones.Peer viewer = new Phones.Peer("settings-viewer");
        ActivityController<MainActivity> controller = cameraOf(viewer, "settings-camera");
        MainActivity activity = controller.get();
        // The camera's user id is the target of each call the viewer makes below.
        String me = idUser(activity);

        // Flags travel as the strings "0" and "1"; only sound and fire are switched on, so the
        // checks below can tell on from off.
        viewer.call("users/detection", "id_user_cible", me, "detect_motion", "0", "detect_sound", "1",
                "detect_fire", "1", "detect_flood", "0", "detect_human", "0", "detect_crying", "0",
                "detect_phone", "0", "detect_animals", "0", "detect_engines", "0");
        // The push is applied asynchronously, so the test polls the camera's stored record of the
        // viewer until sound detection turns on.
        assertTrue(until(() -> Clients.getClient(viewer.idUser, activity).detectSound));
        Client client = Clients.getClient(viewer.idUser, activity);
        assertTrue(client.detectFire && !client.detectMotion && !client.detectHuman);

        viewer.call("users/timetable/update", "id_user_cible", me, "liste_indices_negatifs", "3,4");
        // The string "3,4" is stored on the camera and read back by getIndices as the integer list
        // [3, 4].
        assertTrue(until(() -> client.getIndices(activity).equals(Arrays.asList(3, 4))));

        // This chat is sent by the server itself rather than by the peer.
        Backend.get().sendChat(me, "Hello from the support");
        assertDialog(activity.getString(R.string.newmessage) + " ! ");

        viewer.call("users/relation/delete", "id_user_cible", me);
        // Once its only client is deleted, the camera returns to the camera list and no longer has
        // a record of the viewer.
        assertTrue(until(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment));
        assertNull(Clients.getClient(viewer.idUser, activity));
        controller.pause().stop().destroy();
    }
}
