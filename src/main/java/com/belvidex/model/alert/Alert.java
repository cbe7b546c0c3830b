/*
 * Holds one detection alert: its identifier, owning user id, video file path, title, dates and one
 * boolean per detected event type. An Alert is built from a DatabaseAlerts cursor row, or filled
 * field by field and saved through one of two registration paths. The camera path writes one row
 * per client. The viewer path writes a single row received from a peer. delete removes the video
 * file, when DatabaseAlerts allows it, and then the row. The static handlers process alert
 * metadata and video paths received from a peer, identified by "from", through MainActivity's data
 * channels.
 */
package com.belvidex.model.alert;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.belvidex.MainActivity;
import com.belvidex.model.clients.Client;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ScanHelper;
import com.belvidex.model.webRTC.SendDataChannelData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Alert {

    public String identifiant;
    public String idUser;
    public String videoPath;
    public String title;
    /**
     * Stored as an int. On the camera path it is written as hours since the epoch.
     */
    public int dateExpiration;
    public int videoProgress = 0;
    public String dateCreation;
    public boolean isMotion;
    public boolean isFire;
    public boolean isSound;

    public boolean isFight;
    public boolean isFlood;
    public boolean isCrying;
    public boolean isPhone;
    public boolean isAnimals;

    public boolean isTornado;
    public boolean isSpyder;
    public boolean isSnake;
    public boolean isCoackroach;
    public boolean isRat;
    public boolean isEngines;
    public boolean isHuman;

    public Alert()
    {

    }

    /**
     * Reads one row from an open cursor. getColumnIndexOrThrow throws IllegalArgumentException if
     * a named column is absent. Each flag is true only when the column text is exactly "1", so
     * "0", "true" or "yes" all give false.
     */
    public Alert(Cursor cursor)
    {
        identifiant = cursor.getString(cursor.getColumnIndexOrThrow("identifiant"));
        idUser = cursor.getString(cursor.getColumnIndexOrThrow("id_user"));
        videoPath = cursor.getString(cursor.getColumnIndexOrThrow("video_path"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        dateExpiration = cursor.getInt(cursor.getColumnIndexOrThrow("date_expiration"));
        dateCreation = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        isMotion = cursor.getString(cursor.getColumnIndexOrThrow("detect_motion")).equals("1");
        isFire = cursor.getString(cursor.getColumnIndexOrThrow("detect_fire")).equals("1");
        isSound = cursor.getString(cursor.getColumnIndexOrThrow("detect_sound")).equals("1");

        isFlood = cursor.getString(cursor.getColumnIndexOrThrow("detect_flood")).equals("1");
        isCrying = cursor.getString(cursor.getColumnIndexOrThrow("detect_crying")).equals("1");
        isPhone = cursor.getString(cursor.getColumnIndexOrThrow("detect_phone")).equals("1");
        isAnimals = cursor.getString(cursor.getColumnIndexOrThrow("detect_animals")).equals("1");

        isEngines = cursor.getString(cursor.getColumnIndexOrThrow("detect_engines")).equals("1");
        isHuman = cursor.getString(cursor.getColumnIndexOrThrow("detect_human")).equals("1");

    }







    /**
     * Saves this alert once per client. All rows share the flags and dates and are marked "0" for
     * is_by_visionneuse.
     */
    public void registerAlertFromCamera(final Context context, ArrayList<Client> clients)
    {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("date", dateCreation);
        hashMap.put("detect_fire", isFire ? "1" : "0");
        hashMap.put("detect_flood", isFlood ? "1" : "0");
        hashMap.put("detect_motion", isMotion ? "1" : "0");
        hashMap.put("detect_sound", isSound ? "1" : "0");
        hashMap.put("detect_human", isHuman ? "1" : "0");
        hashMap.put("detect_phone", isPhone ? "1" : "0");
        hashMap.put("detect_crying", isCrying ? "1" : "0");
        hashMap.put("detect_animals", isAnimals ? "1" : "0");
        hashMap.put("detect_engines", isEngines ? "1" : "0");
        // Expiry is counted in whole hours since the epoch plus 168 hours (seven days). For
        // example, 7,200,000 ms gives 7,200,000 / 3,600,000 = 2, and 2 + 168 = 170.
        hashMap.put("date_expiration", (System.currentTimeMillis() / 3600000 + 168) + "");
        hashMap.put("video_path", videoPath);
        hashMap.put("is_by_visionneuse", "0");
        // The title is the current date string, not the title field or dateCreation.
        hashMap.put("title", DateHelper.GetCurrentDateAsString());

        for (Client client: clients) {
            // Each row gets a per-client identifier, so "abc" for client "42" becomes "abc_42".
            // The map is reused and these two keys are overwritten on each pass.
            hashMap.put("identifiant", identifiant + "_" + client.idUser);
            hashMap.put("id_user", client.idUser);
            // An empty clients list inserts no row.
            new DatabaseAlerts(context).insertEntry(hashMap);
        }

    }


    /**
     * Saves a single row for an alert received from another device. It keeps the given identifiant
     * and dateExpiration unchanged, marks is_by_visionneuse "1" and adds no video_path key.
     */
    public void registerAlertFromVisionneuse(final Context context)
    {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id_user", idUser);
        hashMap.put("date_expiration", dateExpiration+"");
        hashMap.put("identifiant", identifiant);
        hashMap.put("is_by_visionneuse", "1");
        hashMap.put("date", dateCreation);
        hashMap.put("detect_fire", isFire ? "1" : "0");
        hashMap.put("detect_motion", isMotion ? "1" : "0");
        hashMap.put("detect_flood", isFlood ? "1" : "0");
        hashMap.put("detect_sound", isSound ? "1" : "0");
        hashMap.put("detect_human", isHuman ? "1" : "0");
        hashMap.put("detect_phone", isPhone ? "1" : "0");
        hashMap.put("detect_crying", isCrying ? "1" : "0");
        hashMap.put("detect_animals", isAnimals ? "1" : "0");
        hashMap.put("detect_engines", isEngines ? "1" : "0");

        // The title column gets dateCreation here, while the title field is not written.
        hashMap.put("title", dateCreation);

        new DatabaseAlerts(context).insertEntry(hashMap);


    }



    /**
     * Reads the video's length from its metadata. Any failure, including a missing duration, is
     * rethrown unchecked through propagate.
     */
    private String getDuration(Context context) {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            ErrorHelper.logError("video path", videoPath);
            File file = new File(videoPath);
            if (file.exists())
                ErrorHelper.logError("video path", videoPath);

            retriever.setDataSource(context, Uri.fromFile(file));

            long time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            retriever.release();

            // Converts milliseconds to whole seconds with integer division, so 12,345 ms becomes
            // "12".
            return time / 1000+"";
        }
        catch (Throwable e){
            throw propagate(e);
        }
    }


    /**
     * Removes the video file when allowed, then removes this alert's row by identifiant.
     */
    public void delete(Context context) {

        ErrorHelper.logError("alerte going to be delete", identifiant);

        try {
            ErrorHelper.logError("alerte going to delete video", videoPath);
            File f = new File (videoPath);

            ErrorHelper.logError("does the file exist", String.valueOf(f.exists()));

            ErrorHelper.logError("should delete video", String.valueOf(new DatabaseAlerts(context).shouldDeleteVideo(videoPath)));



            // The file is deleted only if it exists and DatabaseAlerts.shouldDeleteVideo agrees
            // for this path.
            if(f.exists() && new DatabaseAlerts(context).shouldDeleteVideo(videoPath) ){

                Uri uri = Uri.fromFile(f);
                File file = new File(uri.getPath());
                file.delete();
                // If the plain delete leaves the file in place, it tries the canonical path next,
                // then Context.deleteFile by bare file name, which works only within the app's
                // private files directory.
                if(file.exists())
                {
                    file.getCanonicalFile().delete();
                    if(file.exists())
                    {
                        context.getApplicationContext().deleteFile(file.getName());
                    }
                }
                ErrorHelper.logError("video file should be deleted", "");
                // Passes the deleted path to ScanHelper.scanFiles after the delete attempts.
                ScanHelper.scanFiles(new String[]{f.getAbsolutePath()}, context);


            }
        } catch (Exception e) {

            ErrorHelper.logError("Error deleting delete video", e.toString());
            e.printStackTrace();

        }

        // This is outside the try, so the row is removed even when deleting the file threw.
        new DatabaseAlerts(context).deleteEntry("identifiant", identifiant);

        ErrorHelper.logError("alert is deleted");

    }






    /**
     * Handles alert metadata sent by peer "from". It looks up the alert locally, saves it through
     * the viewer path if it is unknown, and sends an "alert-received" message on that peer's data
     * channel when a video path is already stored.
     */
    public static void alertInfoReceived(HashMap<String, String> jsonObject, String from, MainActivity mainActivity)
    {
        try
        {
            ErrorHelper.logError("info",  jsonObject.keySet()+"");
            String identifiant = jsonObject.get("identifiant");
            String isMotion = jsonObject.get("is_motion");
            String isSound = jsonObject.get("is_sound");
            String isFire = jsonObject.get("is_fire");
            String isFlood = jsonObject.get("is_flood");
            String isPhone = jsonObject.get("is_phone");
            String isCrying = jsonObject.get("is_crying");
            String isHuman = jsonObject.get("is_human");
            String isAnimals = jsonObject.get("is_animals");
            String isEngines = jsonObject.get("is_engines");
            String title = jsonObject.get("title");
            String date = jsonObject.get("date_creation");
            String dateExpiration = jsonObject.get("date_expiration");



            Alert alert = Alerts.getAlert(identifiant, mainActivity);





            ErrorHelper.logError("alerte date received", date);


            // Only an alert not yet known locally is built from the received fields and saved. An
            // existing alert is left unchanged.
            if(alert == null)
            {

                ErrorHelper.logError("alert socket", "weird because alert is null");

                alert = new Alert();
                // A missing or non-numeric date_expiration throws NumberFormatException. Any
                // missing flag makes its equals call throw NullPointerException. Both are caught
                // below, and nothing is saved.
                alert.dateExpiration = Integer.parseInt(dateExpiration);
                alert.idUser = from;

                alert.isFire = isFire.equals("1");
                alert.isSound = isSound.equals("1");
                alert.isMotion = isMotion.equals("1");
                alert.isFlood = isFlood.equals("1");
                alert.isCrying = isCrying.equals("1");
                alert.isPhone = isPhone.equals("1");
                alert.isEngines = isEngines.equals("1");
                alert.isAnimals = isAnimals.equals("1");
                alert.isHuman = isHuman.equals("1");
                alert.identifiant = identifiant;
                alert.title = title;
                alert.dateCreation = date;
                alert.registerAlertFromVisionneuse(mainActivity);
            }

            // A freshly built alert has no videoPath, so the acknowledgement goes out only for an
            // alert that already existed with a video.
            if(alert.videoPath != null)
            {
                ErrorHelper.logError("having already alert for", alert.identifiant);

                HashMap<String, String> map = new HashMap<>();
                map.put("type", "alert-received");
                map.put("identifiant", identifiant);
                SendDataChannelData.send(map, mainActivity.getPeerConnectionDataChannel(from));
            }

        }
        catch (Exception e)
        {
            // Errors are logged and their stack trace printed. They do not propagate to the
            // caller.
            ErrorHelper.logError("error alert socket", e.toString());
            try
            {
                throw e;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }



    /**
     * Records the path of a video received for an alert. It passes the column name "identifiant"
     * and a map holding the identifier and the new video_path to DatabaseAlerts.updateEntry, and
     * logs errors instead of throwing them.
     */
    public static void alertVideoReceived(String identifiant, String path, String from, MainActivity mainActivity)
    {
        try {

            HashMap<String, String> map = new HashMap<>();

            map.put("identifiant", identifiant);
            map.put("video_path", path);

            new DatabaseAlerts(mainActivity).updateEntry("identifiant", map);

        } catch (Exception e){
            ErrorHelper.logError("error alert socket", e.toString());
            try {
                throw e;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    // Rethrows any throwable unchanged, bypassing checked-exception declarations
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
