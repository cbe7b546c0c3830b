package com.belvidex.model.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvidex.MainActivity;

import java.util.HashSet;

/**
 * Asks, one at a time, for what the camera phone needs: the camera (request 35, whose grant sets
 * perm_ok and refreshes the camera list) and the microphone (request 34). MainActivity calls check
 * again after each answer, so the next missing permission is asked then.
 */
public class PermissionHelper {

    public static final int REQUEST_MICROPHONE = 34;
    public static final int REQUEST_CAMERA = 35;

    // Permissions asked for since the app started.
    private static final HashSet<String> asked = new HashSet<>();

    public static void check(MainActivity activity) {
        if (ask(activity, Manifest.permission.CAMERA, REQUEST_CAMERA))
            return;
        ask(activity, Manifest.permission.RECORD_AUDIO, REQUEST_MICROPHONE);
    }

    /**
     * Requests the permission if it is missing and true. Once refused with "don't ask again" the
     * system answers at once without asking, so it is not requested again.
     */
    private static boolean ask(MainActivity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return false;

        if (asked.contains(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            return false;

        asked.add(permission);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return true;
    }
}
