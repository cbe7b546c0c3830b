package com.belvidex;

import android.os.Bundle;

import com.belvidex.model.devicecams.DeviceCam;

import java.util.HashMap;

/**
 * This reads the extras the activity was launched with. Nothing happens until parse() is called.
 */
public class StartWithBundle
{
    
    MainActivity activity;
    Bundle extras;
    
    StartWithBundle(MainActivity activity, Bundle extras)
    {
        this.activity = activity;
        this.extras = extras;
    }
    
    /**
     * Parse the extras of the notification
     */
    public void parse()
    {
        // check if the application was started by one of the alerts, so that you can handle them
        if(extras != null)
        {
            // handling de la notification FCM
            if(extras.containsKey("data"))
            {
                // Only "detect-something-settings" acts, opening settings for the matching
                // DeviceCam. A missing "type" makes the switch throw NullPointerException.
                HashMap<String, String> hm = (HashMap<String, String>)extras.get("data");
                String type = hm.get("type");
                switch(type)
                {
                    case "detect-something-settings":
                        activity.envoiSettings(DeviceCam.getDeviceCam(hm.get("id_user_cible"), activity));
                        break;
                    
                        default:
                        break;
                }
                
                
            }
        
        }
    }
    
    
}
