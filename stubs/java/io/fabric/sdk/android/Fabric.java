// Stand-in for io.fabric.sdk.android.Fabric (Fabric's crash reporting kit loader), which no
// registry serves. MainActivity only starts it with the Crashlytics kit; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private static Fabric singleton;

    private Fabric()
    {
    }

    /**
     * Kits are ignored; Fabric initialises each one.
     */
    public static synchronized Fabric with(Context context, Object... kits)
    {
        if(singleton == null)
        {
            singleton = new Fabric();
        }
        return singleton;
    }
}
