/*
 * Hides the soft keyboard for the view that has focus in the activity, and does nothing when the
 * activity or its focused view is null.
 */
package com.belvidex.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CacheClavier {

    public static void cacheClavier(Activity activity){
        if (activity != null &&
                activity.getCurrentFocus() != null){
            View view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's window token tells the input method manager which window's
            // keyboard to close.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
