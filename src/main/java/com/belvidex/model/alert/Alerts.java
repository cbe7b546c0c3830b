/*
 * Reads alert rows from DatabaseAlerts into Alert objects and prunes stale data. The list getters
 * for viewer-side alerts delete expired rows while reading them, so calling them changes the
 * database. checkDeleteAlerts does three things in turn. It removes viewer alerts with no matching
 * device, expired viewer alerts, and camera alerts with no matching client. It then runs
 * checkDeleteVideos, which deletes mp4 files under Config.ROOT_FILE that no remaining alert
 * references and that the recorder is not writing. sendAlerts pushes the camera-side alerts over a
 * WebRTC data channel.
 */
package com.belvidex.model.alert;

import android.content.Context;
import android.database.Cursor;

import com.belvidex.Config;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.engineer.record.RecorderManager;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.SendDataChannelData;

import java.io.File;
import java.util.ArrayList;

/**
 * liste des alertes possédés par l'utilisateur
 */
public class Alerts {

    /**
     * Returns the viewer-side alerts of idUser that have not expired. Expired rows are deleted as
     * the cursor is read, so the list holds only live alerts.
     */
    public static ArrayList<Alert> getAlerts(String idUser, Context context) {
        ArrayList<Alert> alerts = new ArrayList<>();
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor allAlert = dbAlerts.getAlertsAsVisionneuse(idUser);
        while(allAlert.moveToNext()) {
            Alert alert = new Alert(allAlert);
            // dateExpiration is compared in whole hours since the epoch. At 3,600,000,000 ms the
            // right side is 1000, so an alert expiring at hour 1000 is deleted, because equality
            // counts as expired.
            if(alert.dateExpiration <= (int) (System.currentTimeMillis() / (1000 * 60 * 60))) {
                alert.delete(context);
            }
            else {
                alerts.add(alert);
            }

        }
        allAlert.close();
        return alerts;
    }

    /**
     * Same query, expiry check and deletion as getAlerts, with the arguments in the other order.
     */
    public static ArrayList<Alert> getAllAlertsAsVisionneuse(Context context, String idUser) {
        ArrayList<Alert> alerts = new ArrayList<>();
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor allAlert = dbAlerts.getAlertsAsVisionneuse(idUser);
        while(allAlert.moveToNext()) {
            Alert alert = new Alert(allAlert);
            if(alert.dateExpiration <= (int) (System.currentTimeMillis() / (1000 * 60 * 60))) {
                alert.delete(context);
            }
            else {
                alerts.add(alert);
            }
        }
        allAlert.close();
        return alerts;
    }

    /**
     * Camera-side alerts are returned as stored, with no expiry check or deletion.
     */
    public static ArrayList<Alert> getAllAlertsAsCamera(Context context) {
        ArrayList<Alert> alerts = new ArrayList<>();
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor allAlert = dbAlerts.getAlertsAsCamera();
        while(allAlert.moveToNext()) {
            Alert alert = new Alert(allAlert);
            alerts.add(alert);
        }
        allAlert.close();
        return alerts;
    }

    /**
     * Returns the first matching row and closes the cursor before returning. If nothing matches,
     * it logs this and returns null, so callers must check for null.
     */
    public static Alert getAlert(String id, Context context) {
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor exactAlert = dbAlerts.getAlert(id);
        while(exactAlert.moveToNext()) {
            Alert myExactAlert = new Alert(exactAlert);
            exactAlert.close();
            return myExactAlert;
        }
        exactAlert.close();
        ErrorHelper.logError("alert with id-" + id, "has no alert");
        return null;
    }

    public static void checkDeleteAlerts(Context context){
        ArrayList<DeviceCam> myDevices = DeviceCams.getDevices(context);
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor allAlerts = dbAlerts.getAllAlertsAsVisionneuse();
        while(allAlerts.moveToNext()) {
            Alert alert = new Alert(allAlerts);
            // An alert is kept only if some local device has its idUser. Expiry is checked only
            // for kept alerts, so an orphaned alert is deleted whatever its date.
            boolean deleteDueToNoDevicesAssociated = true;
            for(DeviceCam myCam : myDevices) {
                if(myCam.idUser.equals(alert.idUser)) {
                    deleteDueToNoDevicesAssociated = false;
                }
            }
            if(deleteDueToNoDevicesAssociated) {
                ErrorHelper.logError("error goingto be deleted due to deviceCam ", alert.idUser);
                alert.delete(context);
            }
            else {
                if (alert.dateExpiration <= (int) (System.currentTimeMillis() / (1000 * 60 * 60))) {
                    ErrorHelper.logError("error goingto be deleted due to date " + (int)
                            (System.currentTimeMillis() / (1000 * 60 * 60)), alert.dateCreation);
                    alert.delete(context);
                }
            }
        }
        allAlerts.close();
        //on check maintenant que les clients connectes possedent des cameras
        ArrayList<Client> ourClients = Clients.getClients(context);
        // Camera-side alerts are checked only against connected clients by idUser, not against
        // expiry.
        Cursor alertsFromCameras = dbAlerts.getAlertsAsCamera();
        while(alertsFromCameras.moveToNext()) {
            Alert alert = new Alert(alertsFromCameras);
            boolean deleteDueToNoCamerasAssociated = true;
            for(Client otherClient : ourClients) {
                if(alert.idUser.equals(otherClient.idUser)) {
                    deleteDueToNoCamerasAssociated = false;
                }
            }
            if(deleteDueToNoCamerasAssociated) {
                alert.delete(context);
            }
        }
        alertsFromCameras.close();
        // Runs after the rows are pruned, so videos of alerts deleted above no longer count as
        // referenced.
        checkDeleteVideos(context);

    }

    /**
     * Loads every alert first so that each file can be compared against all videoPath values.
     */
    private static void checkDeleteVideos(Context context) {
        ArrayList<Alert> alerts = new ArrayList<>();
        DatabaseAlerts dbAlerts = new DatabaseAlerts(context);
        Cursor allAlerts = dbAlerts.getAllAlerts();
        while(allAlerts.moveToNext()){
            Alert alert = new Alert(allAlerts);
            alerts.add(alert);
        }
        for(Alert alert : alerts){
            ErrorHelper.logError("voici nouvelle alerte d id " + alert.identifiant + "_" + alert.idUser,alert.videoPath);
        }
        //on scrute désormais le fichier root
        for(File file : Config.ROOT_FILE.listFiles()){
            ErrorHelper.logError("un nouveau fichier inquiétant", file.getAbsolutePath());
            // Matches "mp4" anywhere in the absolute path, including directory names, not only the
            // extension.
            if(file.getAbsolutePath().contains("mp4")){
                boolean shouldBeDeleted = true;
                for(Alert alert : alerts){
                    if(alert.videoPath != null && alert.videoPath.equals(file.getAbsolutePath())){
                        shouldBeDeleted = false;
                    }
                }
                if(shouldBeDeleted){
                    // Skips the file RecorderManager is currently writing, so a recording in
                    // progress is kept even though no alert points to it yet.
                    if(RecorderManager.getFileOutput() == null || !RecorderManager.getFileOutput().getAbsolutePath().equals(file.getAbsolutePath())) {
                        ErrorHelper.logError("je vais delete", file.getAbsolutePath());
                        file.delete();
                        // If the plain delete left the file in place, retries on its canonical
                        // path, ignoring any exception. It then tries Context.deleteFile by name,
                        // which acts on the app's private files directory.
                        if (file.exists()) {
                            try {
                                file.getCanonicalFile().delete();
                            } catch (Exception e) { }

                            if (file.exists()) {
                                context.getApplicationContext().deleteFile(file.getName());
                            }
                        }
                    }
                }
            }
        }
        allAlerts.close();
    }

    public static void sendAlerts(PeerConnectionDataChannel dataChannel, Context context) {
        ArrayList<Alert> alerts = getAllAlertsAsCamera(context);
        SendDataChannelData.sendVideosAlerts(dataChannel, alerts, context);
    }
}
