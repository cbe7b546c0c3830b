/*
 * Loads camera devices from the device table and keeps an optional shared list of them. getDevices
 * builds a fresh list with one DeviceCam per cursor row on every call; update stores such a list
 * in the static field.
 */
package com.belvidex.model.devicecams;

import android.content.Context;
import android.database.Cursor;

import com.belvidex.MainActivity;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.helper.ErrorHelper;

import java.util.ArrayList;

public class DeviceCams  {

    /**
     * Null until update is called; getDevices never sets it because its local list shadows this
     * field.
     */
    public static ArrayList<DeviceCam> listDeviceCams;

    public static ArrayList<DeviceCam> getDevices(Context context) {
        ArrayList<DeviceCam> listDeviceCams = new ArrayList<>();
        ErrorHelper.logError("number of Contacts in database", new DatabaseDeviceCams(context).numberOfRows());
        Cursor c = new DatabaseDeviceCams(context).getContacts();
        while (c.moveToNext()) {
            DeviceCam contact = new DeviceCam(c);
            listDeviceCams.add(contact);
        }
        c.close();
        return listDeviceCams;
    }
    public static void update(final MainActivity activity) {
        listDeviceCams = getDevices(activity);
    }

    /**
     * Linear scan returning the first device whose idUser matches, or null when none does.
     */
    public static DeviceCam findDeviceCam(DeviceCam[] deviceCams, String idUser) {
        for (int i = 0; i < deviceCams.length; i++) {
            if (deviceCams[i].idUser.equals(idUser)) {
                return deviceCams[i];
            }
        }
        return null;
    }
}
