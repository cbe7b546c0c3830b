/*
 * Dispatches chat payloads on their "chat" key; no case takes any action.
 */
package com.belvidex.model.fcm;

import android.content.Context;

import java.util.HashMap;

public class ProcessChat {


    public static void dealWithChat(Context context, HashMap<String, String> hashMap)
    {
        switch (hashMap.get("chat"))
        {
            case "help":
                break;

        }
    }


}
