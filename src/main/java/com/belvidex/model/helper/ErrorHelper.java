/*
 * Gathers static error-reporting calls used across the helpers: logError overloads for long,
 * string and int messages, a server variant taking a context, and classicError, which shows the
 * user a generic error message.
 */
package com.belvidex.model.helper;

import android.content.Context;
import android.widget.Toast;

import com.belvidex.R;

import java.util.HashMap;

public class    ErrorHelper {
    public  static  void    logError(String tag, long message){
    }
    public  static  void    logError(String tag, String message){
    }
    public  static  void    logError(String tag, int message){
    }
    public  static  void    logError(String message){
    }
    public static void logErrorServer(Context context, String title, String message) {
            HashMap<String, Object> stringHashMap=new HashMap<String, Object>();
            stringHashMap.put("msg",title+" "+message);
    }


    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread; the text comes from
     * R.string.errorclassic and is shown for the long duration.
     */
    public static void classicError(Context context) {
        Toast.makeText(context,context.getString(R.string.errorclassic),Toast.LENGTH_LONG).show();
    }
}
