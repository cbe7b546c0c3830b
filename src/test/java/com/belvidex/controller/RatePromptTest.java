package com.belvidex.controller;

import android.content.Intent;
import android.widget.TextView;

import com.belvidex.R;
import com.belvidex.controller.adapter.device.AdapterLinearLayoutDevice;
import com.belvidex.model.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the rate prompt, every 30 minutes of use while alerts exist and the app is not rated.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void theThirtiethMinuteWithAlertsAsksToRate() throws Exception {
        // One minute counter per process: this phone's process starts its own.
        Field counter = AdapterLinearLayoutDevice.class.getDeclaredField("executorTimeCount");
        counter.setAccessible(true);
        counter.set(null, null);
        Viewer viewer = new Viewer("rate-viewer");
        viewer.pair("rate-camera");
        viewer.alert("rate-1", "2026-01-01 10:00:00", 100);
        // At 29 minutes, one tick reaches 30 and brings up the prompt.
        SessionManager.getSession(viewer.activity).setString("duree_m", "29");

        // The counter ticks once a minute of real time.
        Viewer.until(() -> viewer.dialogView(R.id.content_text) != null
                && ((TextView) viewer.dialogView(R.id.content_text)).getText().toString().equals(viewer.activity.getString(R.string.pleasenote)), 75);
        // The session keeps minutes of use as text.
        assertEquals("30", SessionManager.getSession(viewer.activity).getString("duree_m", null));
        viewer.dialogView(R.id.confirm_button).performClick();
        assertTrue(SessionManager.getSession(viewer.activity).getBoolean("has_noted", false));
        Intent store = shadowOf(viewer.activity).getNextStartedActivity();
        assertEquals("market://details?id=com.belvidex", store.getDataString());
    }
}
