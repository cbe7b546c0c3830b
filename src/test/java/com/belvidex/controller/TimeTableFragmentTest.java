/*
 * A Robolectric test opens a paired camera's timetable from the drawer and blocks slots in its
 * grid. It then checks the indices stored on the phone and the update-timetable push the camera
 * gets. It also checks that cancelling keeps the stored indices and that the settings screen then
 * calls the timetable adapted. Cell states are compared by the drawable resource each cell's
 * background was created from.
 */
package com.belvidex.controller;

import android.view.Gravity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;
import com.belvidex.model.devicecams.DeviceCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the timetable of a camera, on the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTableFragmentTest {

    /**
     * Robolectric's shadow gives the resource id the background was created from, so two cells can
     * be compared without knowing any colour value.
     */
    private static int colour(RecyclerView grid, int position) {
        return shadowOf(grid.findViewHolderForAdapterPosition(position).itemView.getBackground()).getCreatedFromResId();
    }

    @Test
    public void blockedSlotsAreStoredSentAndShownInTheSettings() throws Exception {
        Viewer viewer = new Viewer("timetable-viewer");
        DeviceCam cam = viewer.pair("timetable-camera");
        viewer.activity.mDrawerLayout.openDrawer(Gravity.LEFT);
        Viewer.run(0.5);
        viewer.click(R.id.timetable);
        viewer.shows(SelectionCamFragment.class);
        RecyclerView cams = viewer.activity.findViewById(R.id.recyclerView);
        cams.findViewHolderForAdapterPosition(0).itemView.performClick();
        viewer.shows(TimeTableFragment.class);
        assertFalse(viewer.activity.getSupportActionBar().isShowing());
        RecyclerView grid = viewer.activity.findViewById(R.id.rvNumbers);
        // 48 half-hour rows of 8 cells each: 384 positions.
        assertEquals(48 * 8, grid.getAdapter().getItemCount());
        // With 8 cells per row, position 8 starts the second row, whose hour label reads 0:30.
        assertEquals("0:30", ((TextView) grid.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.textViewHour)).getText().toString());
        int green = colour(grid, 1);
        // Each tap toggles a slot: 1 and 9 end blocked, while 10 is tapped twice and ends
        // unblocked, so only 1 and 9 are stored.
        for (int position : new int[]{1, 9, 10, 10})
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertNotEquals(green, colour(grid, 1));
        assertEquals(green, colour(grid, 10));
        viewer.click(R.id.valider);
        viewer.shows(SelectionCamFragment.class);
        assertEquals(Arrays.asList(1, 9), cam.getIndices(viewer.activity));
        // The camera gets the blocked positions joined by commas.
        assertEquals("1,9", viewer.cameraPushes().get("update-timetable").getString("liste_indices_negatifs"));

        cams = viewer.activity.findViewById(R.id.recyclerView);
        cams.findViewHolderForAdapterPosition(0).itemView.performClick();
        viewer.shows(TimeTableFragment.class);
        grid = viewer.activity.findViewById(R.id.rvNumbers);
        // Blocking slot 17 and then cancelling must leave the stored list as it was.
        grid.findViewHolderForAdapterPosition(17).itemView.performClick();
        viewer.click(R.id.cancel);
        viewer.shows(SelectionCamFragment.class);
        assertEquals(Arrays.asList(1, 9), cam.getIndices(viewer.activity));

        viewer.activity.envoiSettings(cam);
        viewer.shows(SettingsFragment.class);
        // With blocked slots stored, the settings screen shows the adapted text for the timetable.
        assertEquals(viewer.activity.getString(R.string.adapted), ((TextView) viewer.activity.findViewById(R.id.TextViewTimeTable)).getText().toString());
    }
}
