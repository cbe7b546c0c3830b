/*
 * Holds one stored client row (user id, room, date and a set of per-event detection switches) and
 * decides whether an alert of a given kind should raise a notification. Each
 * shouldSentNotification method checks its switch, then calls checkDate. checkDate maps the
 * current local weekday and half-hour onto a timetable position and refuses if this user has that
 * position stored as blocked. The class also takes WebRTC peer-connection events: raw data-channel
 * bytes go to a ReceivedDataChannelData parser, which calls back into onReceived, and typed
 * messages are passed on to the registered Callback.
 */
package com.belvidex.model.clients;

import android.content.Context;
import android.database.Cursor;

import com.belvidex.Config;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.databases.DatabaseTimeTable;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.webRTC.ReceivedDataChannelData;
import com.belvidex.model.webRTC.api.PeerConnectionEvents;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

public class Client implements ReceivedDataChannelData.CallBack, PeerConnectionEvents {

    /**
     * Boxed, so it stays null until the first ICE event. It becomes true on connect and false on
     * DISCONNECTED or FAILED, and other states leave it unchanged.
     */
    public Boolean isPeerConnectionOK;
    public String date;
    public String idRoom;
    public String idUser;
    public boolean detectMotion;
    public boolean detectFire;
    public boolean detectSound;
    public boolean detectFlood;
    public boolean detectCrying;
    public boolean detectPhone;
    public boolean detectAnimals;
    public boolean detectEngines;
    public boolean detectHuman;
    public boolean detectSnake;
    public boolean detectSpyder;
    public boolean detectRat;
    public boolean detectCoackroach;
    public boolean detectFight;
    public boolean detectFall;
    public boolean detectTornado;
    /**
     * Package-private and possibly null. Most event handlers check it before use.
     */
    Callback callback;
    /**
     * Parser built per client with this object as its callback, so parsed messages come back
     * through onReceived.
     */
    private ReceivedDataChannelData onDataChannelMessage;

    /**
     * The caller must have moved the cursor onto a row. getColumnIndexOrThrow throws if any
     * expected column is missing from the query.
     */
    Client(Cursor cursor) {
        this.idUser = cursor.getString(cursor.getColumnIndexOrThrow("id_user"));
        // Created right after idUser is read, so the parser is bound to this client's id.
        onDataChannelMessage = new ReceivedDataChannelData(this, idUser);
        this.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        this.idRoom = cursor.getString(cursor.getColumnIndexOrThrow("id_room"));
        // Each switch is true only when the stored text is exactly "1". Any other value, such as
        // "0" or "true", gives false, and a NULL column value makes equals throw.
        this.detectMotion = cursor.getString(cursor.getColumnIndexOrThrow("detect_motion")).equals("1");
        this.detectFire = cursor.getString(cursor.getColumnIndexOrThrow("detect_fire")).equals("1");
        this.detectSound = cursor.getString(cursor.getColumnIndexOrThrow("detect_sound")).equals("1");
        this.detectFlood = cursor.getString(cursor.getColumnIndexOrThrow("detect_flood")).equals("1");
        this.detectCrying = cursor.getString(cursor.getColumnIndexOrThrow("detect_crying")).equals("1");
        this.detectPhone = cursor.getString(cursor.getColumnIndexOrThrow("detect_phone")).equals("1");
        this.detectAnimals = cursor.getString(cursor.getColumnIndexOrThrow("detect_animals")).equals("1");
        this.detectEngines = cursor.getString(cursor.getColumnIndexOrThrow("detect_engines")).equals("1");
        this.detectHuman = cursor.getString(cursor.getColumnIndexOrThrow("detect_human")).equals("1");
        this.detectSnake = cursor.getString(cursor.getColumnIndexOrThrow("detect_snake")).equals("1");
        this.detectSpyder = cursor.getString(cursor.getColumnIndexOrThrow("detect_spyder")).equals("1");
        this.detectRat = cursor.getString(cursor.getColumnIndexOrThrow("detect_rat")).equals("1");
        this.detectCoackroach = cursor.getString(cursor.getColumnIndexOrThrow("detect_cockroach")).equals("1");
        this.detectFight = cursor.getString(cursor.getColumnIndexOrThrow("detect_fight")).equals("1");
        this.detectFall = cursor.getString(cursor.getColumnIndexOrThrow("detect_fall")).equals("1");
        this.detectTornado = cursor.getString(cursor.getColumnIndexOrThrow("detect_tornado")).equals("1");
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Deletes in three steps: the client row, then the timetable rows with the same id_user, then
     * every alert whose idUser matches.
     */
    public void delete(Context context) {
        ArrayList<Alert> alerts;
        ErrorHelper.logError("id user goingto be delete", idUser);
        DatabaseClients databaseClients = new DatabaseClients(context);
        databaseClients.deleteEntry("id_user", idUser);
        DatabaseTimeTable databaseTimeTable = new DatabaseTimeTable(context);
        databaseTimeTable.deleteEntry("id_user", idUser);
        // Loads all alerts and filters them here, so the cost grows with the total alert count and
        // not just this client's alerts.
        alerts = Alerts.getAllAlertsAsCamera(context);
        for (Alert alert : alerts) {
            if (alert.idUser.equals(idUser)) {
                ErrorHelper.logError("alert is going to be delete", alert.identifiant);
                alert.delete(context);
            }
        }
    }

    @Override
    public String toString() {
        return " Contact :" + "[" + "id_user:" + this.idUser + ",date:" + this.date + "]";
    }

    /**
     * Hands the list of unavailable timetable positions to DatabaseTimeTable, keyed by this
     * client's id.
     */
    public void updateIndices(ArrayList<String> notAvailable, Context context) {
        DatabaseTimeTable databaseTimeTable = new DatabaseTimeTable(context);
        databaseTimeTable.updateIndices(idUser, notAvailable);
    }

    /**
     * Collects the blocked timetable positions stored for this client. checkDate tests the current
     * slot against this list.
     */
    public ArrayList<Integer> getIndices(Context context) {
        ArrayList<Integer> indices = new ArrayList<>();
        DatabaseTimeTable databaseTimeTable = new DatabaseTimeTable(context);
        Cursor cursor = databaseTimeTable.getIndices(idUser);
        while (cursor.moveToNext()) {
            try {
                // A row whose position_timetable is not an integer is logged and skipped, so one
                // bad row does not drop the rest.
                indices.add(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("position_timetable"))));
            } catch (Exception exception) {
                ErrorHelper.logError("error client getindices", exception.toString());
            }
        }
        // Closed after the loop on the normal path. If getColumnIndexOrThrow throws inside the
        // try, the catch only logs and the loop moves on.
        cursor.close();
        return indices;
    }

    /**
     * The flood, sound, motion, fire, phone, animals, engines and crying variants share one
     * pattern: false when the switch is off, otherwise the timetable check.
     */
    public boolean shouldSentNotificationFlood(Context context) {
        if (detectFlood) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationSound(Context context) {
        if (detectSound) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationMotion(Context context) {
        if (detectMotion) {
            return checkDate(context);
        }
        return false;
    }


    public boolean shouldSentNotificationFire(Context context) {
        if (detectFire) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationPhone(Context context) {
        if (detectPhone) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationAnimals(Context context) {
        if (detectAnimals) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationEngines(Context context) {
        if (detectEngines) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationCrying(Context context) {
        if (detectCrying) {
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationHuman(Context context){
        // The log expression calls checkDate, so the timetable is queried even when the switch is
        // off, and queried twice when it is on.
        ErrorHelper.logError("sould send notification sound ", (detectSound? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectHuman){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationSnake(Context context){
        // Same shape as the human variant: logging evaluates checkDate once, and the return
        // evaluates it again.
        ErrorHelper.logError("sould send notification snake ", (detectSnake? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectSnake){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationCoackroach(Context context){
        ErrorHelper.logError("sould send notification cockroach ", (detectCoackroach? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectCoackroach){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationTornado(Context context){
        ErrorHelper.logError("sould send notification tornado ", (detectTornado? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectTornado){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationRat(Context context){
        ErrorHelper.logError("sould send notification rat ", (detectRat? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectRat){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationFight(Context context){
        ErrorHelper.logError("sould send notification fight ", (detectFight? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectFight){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationFall(Context context){
        ErrorHelper.logError("sould send notification fall ", (detectFall? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectFall){
            return checkDate(context);
        }
        return false;
    }

    public boolean shouldSentNotificationSpyder(Context context){
        ErrorHelper.logError("sould send notification spyder ", (detectSpyder? "a1" : "a0 -") + "checkdate:" + checkDate(context));
        if(detectSpyder){
            return checkDate(context);
        }
        return false;
    }

    // True unless the current half-hour slot of the current weekday is blocked in the timetable
    private boolean checkDate(Context context) {
        // The single Date instance supplies the hour, minute and weekday, so all three describe
        // the same moment.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        int hour = Integer.parseInt(simpleDateFormat.format(date));
        SimpleDateFormat simpleDateFormatMinute = new SimpleDateFormat("mm");
        simpleDateFormatMinute.setTimeZone(TimeZone.getDefault());

        int minute = Integer.parseInt(simpleDateFormatMinute.format(date));
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // DAY_OF_WEEK is read at the same moment as the hour above.
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int colIndex;
        switch (day) {
            // Renumbers days so Monday is 1 and Sunday is 7, instead of Calendar's Sunday-first
            // numbering.
            case Calendar.SUNDAY:
                colIndex = 7;
                break;
            case Calendar.MONDAY:
                colIndex = 1;
                break;
            case Calendar.TUESDAY:
                colIndex = 2;
                break;
            case Calendar.WEDNESDAY:
                colIndex = 3;
                break;
            case Calendar.THURSDAY:
                colIndex = 4;
                break;
            case Calendar.FRIDAY:
                colIndex = 5;
                break;
            case Calendar.SATURDAY:
                colIndex = 6;
                break;
            default:
                colIndex = -100;
                break;
        }
        // Each half-hour slot takes NUMBER_COLS positions and the day is the offset inside it. For
        // example, Wednesday 14:45 gives slot 14*2+1 = 29 and position 29*NUMBER_COLS + 3. Sunday
        // 00:10 gives 0*NUMBER_COLS + 7.
        colIndex = (hour * 2 + (minute < 30 ? 0 : 1)) * Config.NUMBER_COLS + colIndex;
        ErrorHelper.logError("position timetable", String.valueOf(colIndex));
        // Notification is allowed unless the computed position is among the stored indices, so a
        // client with no timetable rows is never blocked.
        boolean doNotSent = getIndices(context).contains(colIndex);
        return !doNotSent;
    }

    @Override
    public void onIceConnected(String idUser) {
        // Records the state even when no callback is registered, so later readers of
        // isPeerConnectionOK see it.
        this.isPeerConnectionOK = true;
        if (callback != null) {
            callback.onIceConnected();
        }
    }

    @Override
    public void onDataChannelConnected(String idUser) {
        // Forwarded without a null check on callback.
        callback.onDataChannelConnected(idUser);
    }

    @Override
    public void onIceConnectionChanged(PeerConnection.IceConnectionState iceConnectionState, String idUser, Context context) {
        // Only these two states clear the flag. CLOSED, CHECKING and the rest are still forwarded
        // to the callback.
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED
                || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            isPeerConnectionOK = false;
        }
        if (callback != null) {
            callback.onIceConnectionChanged(iceConnectionState);
        }
    }

    @Override
    public void onVideoReceived(String idUser, String path) {

    }

    @Override
    public void onVideoProgress(String idUser, int loaded) {

    }

    @Override
    public void onReceivedDataChannel(ByteBuffer buffer, String idUser) {
        // Bytes go to the parser. Whatever it assembles comes back through onReceived on this same
        // object.
        this.onDataChannelMessage.parse(buffer);
    }

    @Override
    public void onReceived(HashMap<String, String> results, String idUser) {
        // results.get("type") must be non-null: a switch on a null String throws
        // NullPointerException.
        ErrorHelper.logError("I received something", results.get("type"));
        ErrorHelper.logError("I received something", results.keySet().toString());

        // Types not listed here are ignored without logging, and start-flash and end-flash are
        // accepted but do nothing.
        switch (results.get("type")) {
            case "web-rtc":
                HashMap<String, String> resultsString = new HashMap<>();
                for (String key : results.keySet()) {
                    // Values are declared String, so a value fails instanceof only when it is
                    // null. Null values are logged and left out of resultsString.
                    if(results.get(key) instanceof String){
                        resultsString.put(key,results.get(key));
                    }else{
                        ErrorHelper.logError("WhileRecordingCamera", "grosse erreur a checker");
                    }
                }
                // The callback receives the original map, not the filtered resultsString.
                if (callback != null) callback.onWebRTCMessage(results);
                break;
            case "alert-received":
                if (callback != null) callback.onAlertReceived(results);
                break;
            case "start-video":
                if (callback != null) callback.startVideo();
                break;
            case "end-video":
                if (callback != null) callback.videoCallEnd();
                break;
            case "mic-enable":
                if (callback != null) callback.enableSpeaker();
                break;
            case "mic-stop":
                if (callback != null) callback.disableSpeaker();
                break;
            case "start-flash":
                break;
            case "end-flash":
                break;
        }

    }

    /**
     * Listener for a UI or service layer, fed from the ICE and data-channel handlers above. It
     * gets connection-state changes and the decoded commands: alert, WebRTC signalling, video
     * start and end, and speaker on and off.
     */
    public interface Callback {
        void onIceConnected();

        void onIceConnectionChanged(PeerConnection.IceConnectionState iceConnectionState);

        void onDataChannelConnected(String idUser);

        void onAlertReceived(HashMap<String, String> results);

        void onWebRTCMessage(HashMap<String, String> results);

        void startVideo();

        void enableSpeaker();

        void disableSpeaker();

        void videoCallEnd();

    }
}
