/*
 * Offers a static entry point taking a context and payload map; its body performs no work.
 */
package com.belvidex.model.fcm;

import android.content.Context;

import java.util.HashMap;

public class ProcessReceivedData {


    public static void process(Context context, HashMap<String, String> hashMap)
    {
    }


}
