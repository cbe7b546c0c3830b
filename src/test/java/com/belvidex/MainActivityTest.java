package com.belvidex;

import android.widget.TextView;

import com.belvidex.controller.PresentationFragment;
import com.belvidex.model.databases.DatabaseCreation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCreatesTheDatabaseAndShowsTheSplash() {
        MainActivity activity = Start.launch("phone-a").get();

        assertTrue(activity.getDatabasePath(DatabaseCreation.DATABASE_NAME).exists());
        assertTrue(activity.getCurrentFragment() instanceof PresentationFragment);
        TextView appName = activity.findViewById(R.id.appname);
        assertEquals(activity.getString(R.string.app_name), appName.getText().toString());
        assertNotNull(activity.findViewById(R.id.av));
    }
}
