package com.belvidex.model.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvidex.MainActivity;

import java.util.ArrayList;

/**
 * Asks in one request for what the camera phone needs, the camera first and then the microphone
 * (request 35: a camera grant sets perm_ok and refreshes the camera list, a refusal checks again).
 * A permission already asked for is asked again only when the system says a reason should be
 * shown, that is after a plain refusal; so no request is made while another one is still open.
 */
public class PermissionHelper {

    public static final int REQUEST_CAMERA = 35;

    /**
     * Static, so it lasts for the whole process, across activity instances.
     */
    private static final ArrayList<String> asked = new ArrayList<>();

    public static void check(MainActivity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                continue;
            // After a refusal with "don't ask again", or while the request is still open, no
            // rationale is due, so the permission is skipped.
            if (asked.contains(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                continue;
            missing.add(permission);
        }
        if (missing.isEmpty())
            return;
        // Recorded before the request, so a call made while the dialog is open asks nothing.
        asked.addAll(missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CAMERA);
    }
}
