package com.belvidex.model.helper;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class StringHelper {

    /**
     * Replaces the first occurrence of target in the string in, taken literally; the string comes
     * back unchanged when target does not occur.
     */
    public static String replaceOnce(String target, String replacement, String in)
    {
        int index = in.indexOf(target);
        if (index < 0)
            return in;
        // An empty target matches at index 0, so the replacement is put in front.
        return in.substring(0, index) + replacement + in.substring(index + target.length());
    }

    public static Spanned fromHtml(String html)
    {
        // The legacy mode keeps the single-argument behaviour on newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }
}
