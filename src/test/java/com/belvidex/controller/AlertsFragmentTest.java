/*
 * Checks a paired camera's alerts on the viewer through the Viewer helper. The helper builds the
 * viewer, pairs a camera, stores alerts and their videos, and advances time with Viewer.run. The
 * tests then drive the camera's row, the alert list with its dialogs and players, and the purge
 * done when the cameras screen comes back. Rows are found by adapter position, newest alert first.
 */
package com.belvidex.controller;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.databases.DatabaseAlerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the alerts of a camera, on the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so only
     * rows on screen can be asked for.
     */
    private static View row(Viewer viewer, int position) {
        RecyclerView list = viewer.activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger held on the view for a second, then lifted. */
    private static void press(View view) throws Exception {
        // The down event at time 0 and the up event at 1000 ms, with a second of Viewer.run
        // between them, let the long-press timeout pass while the finger is held.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Viewer.run(1);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void alertsShowOnTheCameraRowAndInTheirListAndTheLoadedOnePlays() throws Exception {
        Viewer viewer = new Viewer("alerts-viewer");
        viewer.pair("alerts-camera");
        viewer.alert("alerts-1", "2026-01-01 10:00:00", 100);
        viewer.alert("alerts-2", "2026-01-02 10:00:00", 100);
        // Only alerts-1 gets a video file, so alerts-2 stays in the loading state shown in row 0.
        File video = viewer.video("alerts-1");

        View camRow = viewer.activity.findViewById(R.id.tableLayout).findViewWithTag(viewer.cam.idUser);
        // Before opening, the camera's row counts both alerts as unseen; opening the list brings
        // the stored count to 0.
        assertEquals("2", ((TextView) camRow.findViewById(R.id.countTextView)).getText().toString());
        camRow.findViewById(R.id.video).performClick();
        viewer.shows(AlertsFragment.class);
        assertEquals(0, new DatabaseAlerts(viewer.activity).getCountUnseenAlert(viewer.cam.idUser));
        // Newest first: the one still loading shows its progress arc, the loaded one its duration.
        assertEquals(View.VISIBLE, row(viewer, 0).findViewById(R.id.arc_progress).getVisibility());
        assertEquals(View.GONE, row(viewer, 0).findViewById(R.id.image_video).getVisibility());
        TextView duration = row(viewer, 1).findViewById(R.id.textViewDuree);
        assertEquals("12s", duration.getText().toString());
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertEquals(View.VISIBLE, row(viewer, 1).findViewById(R.id.motion).getVisibility());

        // Tapping a row still loading opens a dialog with the not-loaded text instead of a player;
        // confirming closes it.
        row(viewer, 0).performClick();
        Viewer.run(0.5);
        assertEquals(viewer.activity.getString(R.string.videonotloadedyet), ((TextView) viewer.dialogView(R.id.content_text)).getText().toString());
        viewer.dialogView(R.id.confirm_button).performClick();

        row(viewer, 1).performClick();
        viewer.shows(VideoPlayerFragment.class);
        VideoPlayerFragment player = (VideoPlayerFragment) viewer.activity.getCurrentFragment();
        // The player receives the alert whose file was created above.
        assertEquals(video.getAbsolutePath(), player.alert.videoPath);
        assertNotNull(viewer.activity.findViewById(R.id.videoplayer));
    }

    @Test
    public void deletingAnAlertRemovesItsRowAndVideoOnlyWhenConfirmedEvenWithTheVideoMissing() throws Exception {
        Viewer viewer = new Viewer("delete-viewer");
        viewer.pair("delete-camera");
        viewer.alert("delete-1", "2026-01-01 10:00:00", 100);
        File video = viewer.video("delete-1");
        viewer.alert("delete-2", "2026-01-02 10:00:00", 100);
        // Removing delete-2's file right away leaves an alert without its video, for the icon
        // deletion at the end.
        assertTrue(viewer.video("delete-2").delete());
        viewer.activity.envoiAlerts(viewer.cam);
        viewer.shows(AlertsFragment.class);

        // A long press on a loaded video asks to delete it and does not also play it.
        press(row(viewer, 1));
        Viewer.run(0.5);
        assertTrue(viewer.activity.getCurrentFragment() instanceof AlertsFragment);
        viewer.dialogView(R.id.cancel_button).performClick();
        Viewer.run(0.5);
        // Cancelling keeps both the stored alert and its file.
        assertNotNull(Alerts.getAlert("delete-1", viewer.activity));
        assertTrue(video.exists());

        row(viewer, 1).performLongClick();
        Viewer.run(0.5);
        viewer.dialogView(R.id.confirm_button).performClick();
        Viewer.run(0.5);
        assertNull(Alerts.getAlert("delete-1", viewer.activity));
        assertFalse(video.exists());

        // Row 0 is delete-2; its icon removes it even with no file, and the list is then empty.
        row(viewer, 0).findViewById(R.id.imageViewDelete).performClick();
        Viewer.run(0.5);
        assertNull(Alerts.getAlert("delete-2", viewer.activity));
        assertEquals(0, ((RecyclerView) viewer.activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void expiredAlertsAlertsOfUnknownCamerasAndOrphanVideosArePurged() throws Exception {
        Viewer viewer = new Viewer("purge-viewer");
        viewer.pair("purge-camera");
        // purge-kept has a video and a last argument of 100; purge-expired gets 0, which the purge
        // removes; purge-unknown names a camera id not paired here; orphan.mp4 belongs to no
        // alert.
        viewer.alert("purge-kept", "2026-01-01 10:00:00", 100);
        File kept = viewer.video("purge-kept");
        viewer.alert("purge-expired", "2026-01-02 10:00:00", 0);
        Alert.alertInfoReceived(Viewer.alertData("purge-unknown", "2026-01-03 10:00:00", 100), "424242", viewer.activity);
        File orphan = new File(viewer.activity.getFilesDir(), "orphan.mp4");
        new FileOutputStream(orphan).close();

        // Back on the cameras screen, its resume purges.
        viewer.activity.envoiSelectionCam();
        viewer.shows(SelectionCamFragment.class);
        viewer.activity.onBackPressed();
        viewer.shows(ListDeviceCamFragment.class);
        assertNotNull(Alerts.getAlert("purge-kept", viewer.activity));
        assertTrue(kept.exists());
        assertNull(Alerts.getAlert("purge-expired", viewer.activity));
        assertNull(Alerts.getAlert("purge-unknown", viewer.activity));
        assertFalse(orphan.exists());
    }
}
