/*
 * Routes WebRTC signalling payloads by their "web-rtc" key to one handler per kind: offer, answer,
 * candidate or remove-candidate. The handlers have empty bodies, and an unlisted kind matches no
 * case.
 */
package com.belvidex.model.fcm;

import android.content.Context;

import java.util.HashMap;

public class ProcessWebRTC {

    public static void dealWithWebRTC(Context context, HashMap<String, String> hashMap)
    {
        // A payload missing the "web-rtc" key makes this String switch throw NullPointerException.
        switch (hashMap.get("web-rtc"))
        {
            case "offer": dealWithOffer(context, hashMap); break;
            case "answer": dealWithAnswer(context, hashMap); break;
            case "candidate": dealWithCandidate(context, hashMap); break;
            case "remove-candidate": dealWithRemoveCandidate(context, hashMap); break;
        }
    }

    public static void dealWithOffer(Context context, HashMap<String, String> hashMap)
    {

    }

    public static void dealWithAnswer(Context context, HashMap<String, String> hashMap)
    {

    }

    public static void dealWithCandidate(Context context, HashMap<String, String> hashMap)
    {

    }

    public static void dealWithRemoveCandidate(Context context, HashMap<String, String> hashMap)
    {

    }
}
