package com.belvidex.model.helper;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store that files were written or deleted, so galleries and players see it.
 */
public class ScanHelper {

    public static void scanFiles(String[] paths, Context context) {
        // No completion callback is given, so the caller is not told when scanning ends.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
