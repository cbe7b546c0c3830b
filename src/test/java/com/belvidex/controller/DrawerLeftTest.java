/*
 * Opens the viewer's left drawer and clicks its entries. Home closes the drawer, help opens the
 * chat, refresh replaces the camera list and returns to the cameras screen as root, and rate
 * records has_noted and starts a view intent. frames draws the window repeatedly so the drawer's
 * slide moves on between checks.
 */
package com.belvidex.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.devicecams.DeviceCams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the drawer's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerLeftTest {

    /**
     * The drawer slides as the screen is drawn; the host draws it here.
     */
    private static void frames(Viewer viewer) throws Exception {
        // The canvas matches the window's size; twenty draws with Viewer.run(0.05) between them
        // give the slide about one second in all.
        View decor = viewer.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            decor.draw(canvas);
            Viewer.run(0.05);
        }
    }

    @Test
    public void homeClosesHelpOpensTheChatRefreshRestartsAndRateOpensTheStore() throws Exception {
        Viewer viewer = new Viewer("drawer-viewer");
        viewer.activity.mDrawerLayout.openDrawer(Gravity.LEFT);
        frames(viewer);
        assertTrue(viewer.activity.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        viewer.click(R.id.home);
        frames(viewer);
        assertFalse(viewer.activity.mDrawerLayout.isDrawerOpen(Gravity.LEFT));

        viewer.click(R.id.help);
        viewer.shows(TchatFragment.class);

        // The list object is kept so the refresh can be shown to replace it with a new one, not
        // only refill it.
        ArrayList<?> links = DeviceCams.listDeviceCams;
        viewer.click(R.id.refresh);
        assertNotSame(links, DeviceCams.listDeviceCams);
        viewer.shows(ListDeviceCamFragment.class);
        // The cameras screen is the root again: the chat's entry is gone.
        assertEquals(0, viewer.activity.getSupportFragmentManager().getBackStackEntryCount());

        // The note entry is checked both by the stored has_noted flag and by the next started
        // activity.
        viewer.click(R.id.note);
        assertTrue(SessionManager.getSession(viewer.activity).getBoolean("has_noted", false));
        Intent store = shadowOf(viewer.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belvidex", store.getDataString());
    }
}
