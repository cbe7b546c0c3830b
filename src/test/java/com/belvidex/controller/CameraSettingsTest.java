package com.belvidex.controller;

import com.belvidex.model.SessionManager;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseClients;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9 and 10 on the camera: a viewer's detections and timetable arrive, are stored and rule
 * what is sent to that viewer. The viewer is played over HTTP, with the requests its settings and
 * timetable screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    @Test
    public void aViewersDetectionsAndBlockedSlotsAreStoredAndKeepItsAlertsBack() throws Exception {
        Viewer camera = new Viewer("camset-camera");
        // The login answer carries the bearer token and id_user that the later requests use.
        JSONObject viewer = Viewer.http("users/login", null, "tel_id=camset-viewer");
        String token = viewer.getString("bearer");
        String idViewer = viewer.getString("id_user");
        // Invites the viewer into the camera's room. The camera then accepts the push before it
        // records.
        Viewer.http("rooms/invitation", token, "id_room=" + SessionManager.getSession(camera.activity).getString("room_id", ""));
        camera.confirmPush();
        camera.shows(WhileRecordingCameraFragment.class);

        String cible = "id_user_cible=" + SessionManager.getSession(camera.activity).getString("id_user", "");
        Viewer.http("users/detection", token, cible + "&detect_motion=1&detect_fire=0&detect_sound=1&detect_flood=0"
                + "&detect_human=0&detect_crying=0&detect_phone=0&detect_engines=0&detect_animals=0");
        // The detections arrive by push, so this waits for the stored sound flag.
        camera.awaitPush(() -> Clients.getClient(idViewer, camera.activity).detectSound);
        Client client = Clients.getClient(idViewer, camera.activity);
        assertFalse(client.detectFire);
        assertTrue(client.shouldSentNotificationMotion(camera.activity));
        // A stored snake detection is read back and lets its alerts through.
        HashMap<String, String> snake = new HashMap<>();
        snake.put("id_user", idViewer);
        snake.put("detect_snake", "1");
        // Written straight to the client row, so it is read back without a push.
        new DatabaseClients(camera.activity).updateEntry("id_user", snake);
        assertTrue(Clients.getClient(idViewer, camera.activity).shouldSentNotificationSnake(camera.activity));

        // Rows are half hours, columns the weekdays from Monday (1) to Sunday (7).
        Calendar now = Calendar.getInstance();
        // Index = half-hour row * 8 + weekday column, with Monday (DAY_OF_WEEK 2) giving 1 and
        // Sunday (1) giving 7. For example, Wednesday 10:45 gives (20+1)*8 + 3 = 171.
        int slot = (now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30) * 8 + (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // slot+8 is the same weekday's next half hour, so the check still holds if the half hour
        // turns during the run.
        Viewer.http("users/timetable/update", token, cible + "&liste_indices_negatifs=" + slot + "," + (slot + 8));
        camera.awaitPush(() -> Clients.getClient(idViewer, camera.activity).getIndices(camera.activity).contains(slot));
        // With the current slot blocked, motion alerts are held back although motion detection is
        // on.
        assertFalse(Clients.getClient(idViewer, camera.activity).shouldSentNotificationMotion(camera.activity));
    }
}
