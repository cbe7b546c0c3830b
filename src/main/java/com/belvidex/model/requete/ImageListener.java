/*
 * Callback receiving the Bitmap decoded by DownloadImageSameThread.execute.
 */
package com.belvidex.model.requete;

import android.graphics.Bitmap;

public interface ImageListener {

    void onImageReceived(Bitmap bitmap);
}
