package com.belvidex.model.helper;

import android.app.Activity;
import android.content.Intent;

/**
 * Keeps the user's answer to the screen capture request (the MediaProjection permission), which
 * comes back through MainActivity.onActivityResult.
 */
public class ScreenCapturerHelper {

    public static final int REQUEST_SCREEN_CAPTURE = 1001;

    /**
     * Null until a capture request is accepted; a later refusal keeps the earlier data.
     */
    public Intent permissionData;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK)
            permissionData = data;
    }
}
