/*
 * Robolectric tests drive the camera settings screen on a signed-in viewer phone built by Viewer,
 * with the camera's side played over HTTP. The first test pairs a camera and gives it an alert and
 * a blocked timetable slot. It then renames the camera through the edit dialog, flips two
 * detection switches and validates, checking the stored camera and the pushes the camera was sent,
 * and finally deletes the camera. The second test uses a camera stored only on the phone and
 * checks that the settings and timetable screens stay open and store nothing. After each click the
 * test runs the main looper, since requests finish asynchronously.
 */
package com.belvidex.controller;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belvidex.R;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.requete.Router;
import com.suke.widget.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: a camera's settings on the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Rows of the cameras list are looked up by the camera's idUser used as a view tag inside
     * R.id.tableLayout.
     */
    private static View camRow(Viewer viewer) {
        return viewer.activity.findViewById(R.id.tableLayout).findViewWithTag(viewer.cam.idUser);
    }

    @Test
    public void renameDetectionsAndDeleteReachTheDatabaseAndTheCamera() throws Exception {
        Viewer viewer = new Viewer("settings-viewer");
        DeviceCam cam = viewer.pair("settings-camera");
        // An alert with 100 hours left, so the delete step below has an alert to remove.
        viewer.alert("settings-1", "2026-01-01 10:00:00", 100);
        // One blocked timetable index; the empty list checked after deleting shows that the delete
        // clears it.
        cam.updateIndices(new ArrayList<>(Arrays.asList("3")), viewer.activity);
        // A stored snake detection is read back and kept by the switches this screen validates.
        HashMap<String, String> snake = new HashMap<>();
        snake.put("id_room", cam.idRoom);
        snake.put("detect_snake", "1");
        new DatabaseDeviceCams(viewer.activity).updateEntry("id_room", snake);
        // The camera is fetched again by idUser, so the screen gets the record with detect_snake
        // set by the update above.
        viewer.activity.envoiSettings(DeviceCam.getDeviceCam(cam.idUser, viewer.activity));
        viewer.shows(SettingsFragment.class);

        viewer.click(R.id.edit);
        // The edit button opens a MaterialDialog with an input field, taken here as the latest
        // dialog shown.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Front door");
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // Half a second of looper time lets the new name reach the database and the title.
        Viewer.run(0.5);
        assertEquals("Front door", DeviceCam.getDeviceCam(cam.idUser, viewer.activity).nom);
        assertEquals("Front door", ((TextView) viewer.activity.findViewById(R.id.nomTel)).getText().toString());

        ((SwitchButton) viewer.activity.findViewById(R.id.switch_sound)).toggle();
        ((SwitchButton) viewer.activity.findViewById(R.id.switch_motion)).toggle();
        // A switch takes its new state at the end of its animation.
        Viewer.run(1);
        viewer.click(R.id.textViewValidate);
        // Validating sends the detection change; detectSound turning true, within 10 s, is the
        // sign that the answer was stored.
        Viewer.until(() -> DeviceCam.getDeviceCam(cam.idUser, viewer.activity).detectSound, 10);
        assertFalse(DeviceCam.getDeviceCam(cam.idUser, viewer.activity).detectMotion);
        // The snake detection was never toggled, so it must come through the validation unchanged.
        assertTrue(DeviceCam.getDeviceCam(cam.idUser, viewer.activity).detectSnake);
        // cameraPushes keeps one push per type, so this is the last detect-change the camera was
        // sent: sound on ("1"), motion off ("0").
        JSONObject detectChange = viewer.cameraPushes().get("detect-change");
        assertEquals("1", detectChange.getString("detect_sound"));
        assertEquals("0", detectChange.getString("detect_motion"));
        // A successful validation goes back to the cameras list, whose row must show the new name.
        viewer.shows(ListDeviceCamFragment.class);
        assertEquals("Front door", ((TextView) camRow(viewer).findViewById(R.id.nomTel)).getText().toString());

        camRow(viewer).findViewById(R.id.settings).performClick();
        viewer.shows(SettingsFragment.class);
        viewer.click(R.id.textViewDelete);
        viewer.dialogView(R.id.confirm_button).performClick();
        // The camera record becoming null marks the end of the confirmed delete.
        Viewer.until(() -> DeviceCam.getDeviceCam(cam.idUser, viewer.activity) == null, 10);
        assertNull(Alerts.getAlert("settings-1", viewer.activity));
        assertTrue(cam.getIndices(viewer.activity).isEmpty());
        assertTrue(viewer.cameraPushes().containsKey("delete-relation"));
    }

    @Test
    public void answersOtherThanOkKeepTheScreenAndStoreNothing() throws Exception {
        Viewer viewer = new Viewer("refused-viewer");
        // A camera the server has no relation with answers NO.
        HashMap<String, String> values = new HashMap<>();
        // Inserted only into the phone's database, without pairing through the server.
        values.put("id_user", "990001");
        values.put("id_room", "refused");
        new DatabaseDeviceCams(viewer.activity).insertEntry(values);
        DeviceCam cam = DeviceCam.getDeviceCam("990001", viewer.activity);

        viewer.activity.envoiSettings(cam);
        viewer.shows(SettingsFragment.class);
        ((SwitchButton) viewer.activity.findViewById(R.id.switch_sound)).toggle();
        Viewer.run(1);
        viewer.click(R.id.textViewValidate);
        // hasFinishedWork holds once the request ends, whatever the answer, so the wait does not
        // rely on anything being stored; the half second after lets the answer be handled.
        Viewer.until(() -> Router.detectChange.hasFinishedWork.get(), 10);
        Viewer.run(0.5);
        assertTrue(viewer.activity.getCurrentFragment() instanceof SettingsFragment);
        assertFalse(DeviceCam.getDeviceCam("990001", viewer.activity).detectSound);

        viewer.click(R.id.editTimeTable);
        viewer.shows(TimeTableFragment.class);
        RecyclerView grid = viewer.activity.findViewById(R.id.rvNumbers);
        // Tapping position 1 blocks that slot.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        viewer.click(R.id.valider);
        Viewer.until(() -> Router.updateTimeTable.hasFinishedWork.get(), 10);
        Viewer.run(0.5);
        assertTrue(viewer.activity.getCurrentFragment() instanceof TimeTableFragment);
        // After the refused update no index is stored.
        assertTrue(cam.getIndices(viewer.activity).isEmpty());
    }
}
