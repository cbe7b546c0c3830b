/*
 * Represents one camera device, loaded from a device table row or created as a placeholder, and
 * relays its WebRTC events to a single optional Callback. ICE events from the peer connection
 * update isPeerConnectionOK and are then forwarded. Data channel bytes go to a
 * ReceivedDataChannelData parser, whose decoded maps come back through onReceived and are
 * dispatched by their type field. Edits to name, detection flags and avatar are written to the
 * device table keyed by id_room, and timetable positions go through DatabaseTimeTable. Delete
 * removes the device's image, rows and alerts.
 */
package com.belvidex.model.devicecams;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.databases.DatabaseTimeTable;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.webRTC.ReceivedDataChannelData;
import com.belvidex.model.webRTC.api.PeerConnectionEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.PeerConnection;

import static com.belvidex.model.helper.ErrorHelper.logError;

public class DeviceCam implements ReceivedDataChannelData.CallBack, PeerConnectionEvents {
    public static final String IDFAKECONTACT = "-1";

    /**
     * Null until setCallback; every forwarding method checks it, so events arriving without a
     * callback are dropped.
     */
    Callback callback;
    public boolean isCamera;


    public boolean detectFire,
            detectMotion,
            detectSound,
            detectFlood,
            detectCrying,
            detectPhone,
            detectAnimals,
            detectEngines,
            detectHuman,
            detectSnake,
            detectRat,
            detectTornado,
            detectFall,
            detectSpyder,
            detectCoackroach,
            detectFight;
    /**
     * Null until a battery message arrives.
     */
    public Integer powerBattery;


    /**
     * Loaded from the device table row; the placeholder constructor sets all but imagePath to
     * empty strings.
     */
    public String nom, prenom, date, idUser, imagePath, idRoom;

    /**
     * Set up in each constructor once idUser is known.
     */
    private ReceivedDataChannelData onDataChannelMessage;

    /**
     * Null until the first ICE event. It is set true on connect and false only on DISCONNECTED or
     * FAILED; other states leave it as is.
     */
    public Boolean isPeerConnectionOK;

    DeviceCam() {
        // Placeholder contact with id IDFAKECONTACT.
        idUser = IDFAKECONTACT;
        prenom = "";
        nom = "";
        date = "";
        idRoom = "";
        // The parser is given idUser, so it is built only after idUser is assigned.
        onDataChannelMessage = new ReceivedDataChannelData(this, idUser);
        logError("new contact", toString());

    }

    DeviceCam(Cursor cursor) {
        // Reads the cursor's current row, so the caller must already have moved it onto a row; a
        // missing column throws IllegalArgumentException from getColumnIndexOrThrow.
        idUser = cursor.getString(cursor.getColumnIndexOrThrow("id_user"));
        onDataChannelMessage = new ReceivedDataChannelData(this, idUser);
        imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));

        prenom = cursor.getString(cursor.getColumnIndexOrThrow("prenom"));
        nom = cursor.getString(cursor.getColumnIndexOrThrow("nom"));
        date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        idRoom = cursor.getString(cursor.getColumnIndexOrThrow("id_room"));
        // Any value other than "1" reads as false; a NULL column throws a NullPointerException
        // here.
        detectMotion = cursor.getString(cursor.getColumnIndexOrThrow("detect_motion")).equals("1");
        detectFire = cursor.getString(cursor.getColumnIndexOrThrow("detect_fire")).equals("1");
        detectSound = cursor.getString(cursor.getColumnIndexOrThrow("detect_sound")).equals("1");
        detectFlood = cursor.getString(cursor.getColumnIndexOrThrow("detect_flood")).equals("1");
        detectCrying = cursor.getString(cursor.getColumnIndexOrThrow("detect_crying")).equals("1");
        detectPhone = cursor.getString(cursor.getColumnIndexOrThrow("detect_phone")).equals("1");
        detectAnimals = cursor.getString(cursor.getColumnIndexOrThrow("detect_animals")).equals("1");
        detectEngines = cursor.getString(cursor.getColumnIndexOrThrow("detect_engines")).equals("1");
        detectHuman = cursor.getString(cursor.getColumnIndexOrThrow("detect_human")).equals("1");
        detectSnake = cursor.getString(cursor.getColumnIndexOrThrow("detect_snake")).equals("1");
        detectRat = cursor.getString(cursor.getColumnIndexOrThrow("detect_rat")).equals("1");
        detectTornado = cursor.getString(cursor.getColumnIndexOrThrow("detect_tornado")).equals("1");
        detectFall = cursor.getString(cursor.getColumnIndexOrThrow("detect_fall")).equals("1");
        detectSpyder = cursor.getString(cursor.getColumnIndexOrThrow("detect_spyder")).equals("1");
        // The column is spelled detect_cockroach while the field keeps its own spelling.
        detectCoackroach = cursor.getString(cursor.getColumnIndexOrThrow("detect_cockroach")).equals("1");
        detectFight = cursor.getString(cursor.getColumnIndexOrThrow("detect_fight")).equals("1");
        // is_real_camera goes through the same "1" test to set isCamera.
        isCamera = cursor.getString(cursor.getColumnIndexOrThrow("is_real_camera")).equals("1");

        logError("new contact", toString());

    }


    @Override
    public void onIceConnected(String idBroadcaster) {
        isPeerConnectionOK = true;
        if (callback != null)
            callback.onIceConnected();
    }

    @Override
    public void onIceConnectionChanged(PeerConnection.IceConnectionState state, String idBroadcaster, Context context) {
        if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED)
            isPeerConnectionOK = false;
        if (callback != null)
            callback.onIceConnectionChanged(state);

    }
    @Override
    public void onDataChannelConnected(String idBroadcaster) {
    }

    @Override
    public void onReceivedDataChannel(ByteBuffer byteBuffer, String idBroadcaster) {
        // Decoding is handed to the parser, which was given this object as its CallBack, the
        // interface that onReceived implements.
        onDataChannelMessage.parse(byteBuffer);
    }

    @Override
    public void onVideoReceived(String idBroadcaster, String videoPath) {
        if (callback != null)
            callback.onVideoReceived(idBroadcaster, videoPath);
    }

    @Override
    public void onVideoProgress(String idBroadcaster, int progress) {
        if (callback != null)
            callback.onVideoProgress(idBroadcaster, progress);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void delete(Context context) {
        // File.delete reports failure by returning false, which is ignored here; only exceptions
        // are logged.
        if (imagePath != null) {
            try {
                File fdelete = new File(imagePath);
                fdelete.delete();
            } catch (Exception exception) {
                logError("error delete device cam image file", exception.toString());

            }
        }
        // The device row and its timetable rows are removed by id_user before alerts are scanned.
        new DatabaseDeviceCams(context).deleteEntry("id_user", idUser);
        new DatabaseTimeTable(context).deleteEntry("id_user", idUser);
        logError("error donc",idUser );
        // Each alert is checked again against idUser, so only alerts belonging to this device are
        // deleted.
        for (Alert alert : Alerts.getAllAlertsAsVisionneuse(context, idUser)) {
            logError("id user alert", alert.idUser);
            if (alert.idUser.equals(idUser)) {
                alert.delete(context);
            }
        }
    }

    public void updateName(String name, Context context) {
        HashMap<String, String> map = new HashMap<>();
        // Only the stored name changes; this object's nom field keeps its old value. The row is
        // matched through id_room, which the map carries with this device's idRoom.
        map.put("nom", name);
        map.put("id_room", idRoom);
        new DatabaseDeviceCams(context).updateEntry("id_room", map);
    }

    /**
     * The parameters start with detectSound and differ from the field order, so callers must pass
     * flags by this signature. Values are written as "1" or "0", the form the cursor constructor
     * parses back; the in-memory flags are not changed.
     */
    public void updateDetection(boolean detectSound,
                                boolean detectMotion,
                                boolean detectFire,
                                boolean detectFlood,
                                boolean detectCrying,
                                boolean detectPhone,
                                boolean detectAnimals,
                                boolean detectEngines,
                                boolean detectHuman,
                                boolean detectSnake,
                                boolean detectRat,
                                boolean detectTornado,
                                boolean detectFall,
                                boolean detectSpyder,
                                boolean detectCoackroach,
                                boolean detectFight,
                                Context context) {
        HashMap<String, String> map = new HashMap<>();
        map.put("detect_sound", (detectSound) ? "1" : "0");
        map.put("detect_motion", detectMotion ? "1" : "0");
        map.put("detect_fire", detectFire ? "1" : "0");
        map.put("detect_flood", detectFlood ? "1" : "0");
        map.put("detect_crying", detectCrying ? "1" : "0");
        map.put("detect_phone", detectPhone ? "1" : "0");
        map.put("detect_animals", detectAnimals ? "1" : "0");
        map.put("detect_engines", detectEngines ? "1" : "0");
        map.put("detect_human", detectHuman ? "1" : "0");
        map.put("detect_snake", detectSnake ? "1" : "0");
        map.put("detect_rat", detectRat ? "1" : "0");
        map.put("detect_tornado", detectTornado ? "1" : "0");
        map.put("detect_fall", detectFall ? "1" : "0");
        map.put("detect_spyder", detectSpyder ? "1" : "0");
        map.put("detect_cockroach", detectCoackroach ? "1" : "0");
        map.put("detect_fight", detectFight ? "1" : "0");
        map.put("id_room", idRoom);
        new DatabaseDeviceCams(context).updateEntry("id_room", map);
    }


    public void updateAvatar(Bitmap mBitmap, Context context) {

        // With idUser 42 the file is avatar_42.png in Config.ROOT_FILE. Any older file there is
        // deleted first, so a failed write leaves no avatar file while imagePath still holds its
        // previous value.
        File file = new File(Config.ROOT_FILE, "avatar_" + idUser + ".png");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }
            logError("new avatar set in ", file.getAbsolutePath());
            // imagePath and the database row change only after a successful write.
            imagePath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here skips the database update, so the stored path is not pointed at a
            // failed file.
            return;
        }


        HashMap<String, String> map = new HashMap<>();
        map.put("image_path", file.getAbsolutePath());
        map.put("id_room", idRoom);
        new DatabaseDeviceCams(context).updateEntry("id_room", map);

    }

    /**
     * Each call reloads every device from the database as new instances, so the result has no
     * callback set even if another instance does; returns the first match on idUser or null.
     */
    public static DeviceCam getDeviceCam(String idUser, MainActivity activity) {
        for (DeviceCam deviceCam : DeviceCams.getDevices(activity)) {
            logError("id user15", idUser + "-" + deviceCam.idUser + "-" + deviceCam.idUser.equals(idUser));
            if (deviceCam.idUser.equals(idUser))
                return deviceCam;
        }
        return null;
    }

    public String toString() {
        return "Contact :[id_user:" + idUser + ",nom:" + nom + ",prenom:" + prenom + ",date:" + date + "]";
    }


    /**
     * Values come back in the order the timetable cursor yields them.
     */
    public ArrayList<Integer> getIndices(Context context) {
        ArrayList<Integer> list = new ArrayList<>();

        Cursor c = new DatabaseTimeTable(context).getIndices(idUser);

        while (c.moveToNext()) {
            // Each position_timetable value must parse as an integer, or NumberFormatException is
            // thrown.
            list.add(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("position_timetable"))));

        }
        c.close();
        return list;
    }

    public void updateIndices(ArrayList<String> idTimeTableList, Context context) {
        new DatabaseTimeTable(context).updateIndices(idUser, idTimeTableList);
    }

    @Override
    public void onReceived(HashMap<String, String> rawData, String idBroadcaster) {
        logError("I received something", rawData.get("type"));
        // Switching on a null type throws NullPointerException; types not listed here are ignored.
        switch (rawData.get("type")) {
            case "avatar-bitmap":
                Bitmap bitmap = ImageHelper.StringToBitMap(rawData.get("bitmap"));
                if (callback != null)
                    callback.onNewAvatarReceived(bitmap);
                break;

            case "alert-video":
                if (callback != null)
                    callback.onNewAlert(rawData);
                break;
            case "web-rtc":
                if (callback != null)
                    callback.onWebRTCMessage(rawData);
                break;

            case "battery":
                // The value must parse as an integer. It is stored even when no callback is set,
                // so powerBattery keeps the latest reading.
                int powerBattery = Integer.parseInt(rawData.get("value"));
                this.powerBattery = powerBattery;
                logError("new power battery", powerBattery);
                if (callback != null)
                    callback.onBatteryReceived(powerBattery);
                break;
            case "already-in-call":
                if (callback != null)
                    callback.inVideoCall();
                break;
        }
    }

    /**
     * Listener for device events; this class does no thread switching, so each method runs on
     * whatever thread raised the underlying event.
     */
    public interface Callback {
        void onIceConnected();

        void onIceConnectionChanged(PeerConnection.IceConnectionState state);

        void inVideoCall();

        void onNewAvatarReceived(Bitmap bitmap);

        void onNewAlert(HashMap<String, String> rawData);

        void onBatteryReceived(Integer powerBattery);

        void onVideoProgress(String idBroadcaster, int progress);

        void onVideoReceived(String idBroadcaster, String path);

        void onWebRTCMessage(HashMap<String, String> rawData);
    }
}
