/*
 * Downloads an image on the calling thread and passes it to an ImageListener as a Bitmap sized to
 * the stored width and height. execute opens the URL twice and hands both streams to
 * ImageHelper.inputStreamToBitMap. The listener is called only when that succeeds. An exception
 * from the download, the decoding or the listener is printed and logged instead. The work runs
 * inline, so execute blocks until the download ends.
 */
package com.belvidex.model.requete;

import android.content.Context;
import android.content.res.Resources;

import com.belvidex.R;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageSameThread {

    Context context;
    private String url;
    int heightImage;
    int widthImage;

    public DownloadImageSameThread(Context context, String url)
    {
        this.url = url;
        Resources r = context.getResources();
        // getDimension returns the resource in pixels as a float, and the cast truncates it; both
        // sides read imageaccueil, so the target is square.
        heightImage = (int)r.getDimension(R.dimen.imageaccueil);
        widthImage = (int)r.getDimension(R.dimen.imageaccueil);
    }

    public DownloadImageSameThread(Context context, String url, int heightImage, int widthImage)
    {
        this.context = context;
        this.url = url;
        this.heightImage = heightImage;
        this.widthImage = widthImage;
    }

    private InputStream getStream(String url) throws IOException {

        // Open a stream from the URL
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setDoInput(true);
        urlConnection.connect();
        return urlConnection.getInputStream();
    }

    public void execute(ImageListener listener)
    {
        try {
            listener.onImageReceived(ImageHelper.inputStreamToBitMap(getStream(url), getStream(url), context, widthImage, heightImage));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorHelper.logError("error download image samethread", e.toString());
        }
    }


    static final String SET_COOKIE = "Set-Cookie";
    static CookieManager msCookieManager = new CookieManager();
}
