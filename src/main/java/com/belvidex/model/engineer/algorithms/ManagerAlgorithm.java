/*
 * Turns audio intensity values and camera frames into alerts, with one Alert per client that
 * accepts the alert type. Camera frames are limited to one per second and converted into a shared
 * ARGB bitmap. A cheap colour-change check filters them, then the object, fire and motion models
 * run, and each positive result becomes its own alert. shouldNotify gates every alert on the
 * recording fragment's flag, the client's per-type setting and a cap of 24 stored camera alerts.
 */
package com.belvidex.model.engineer.algorithms;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.belvidex.MainActivity;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.TypeAlert;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.engineer.algorithms.machinelearning.MLAudioModel;
import com.belvidex.model.engineer.algorithms.machinelearning.MLCocoModel;
import com.belvidex.model.engineer.algorithms.machinelearning.MLFireModel;
import com.belvidex.model.engineer.algorithms.machinelearning.MLMotionModel;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ManagerAlgorithm  {

    /**
     * Shared by all instances and reused for every frame, sized for 320x240; newCameraData writes
     * into them in place.
     */
    static int[] rgbBytes = new int[320 * 240] ;
    static Bitmap rgbFrameBitmap ;

    /**
     * Static and reassigned by each constructor, so the models built by the latest instance serve
     * all instances.
     */
    static MLAudioModel modelAudio ;
    static MLCocoModel modelVisio ;
    static MLFireModel modelFire  ;
    static MLMotionModel modelMotion ;

    ArrayList<Client> clients ;


    /**
     * Time of the last frame accepted by canParseImage; it starts at construction time, so the
     * first frame is accepted only after a second has passed.
     */
    long time = 0;
    
    long alertTime ;

    static int TIME_WAIT_BITMAP = 1000  ;

    MainActivity activity ;

    public ManagerAlgorithm(MainActivity activity)
    {
        time = System.currentTimeMillis() ;

        this.activity = activity ;

        modelVisio = new MLCocoModel(activity);
        modelFire  = new MLFireModel(activity);
        modelMotion = new MLMotionModel(activity) ;
    }



    /**
     * Accepts at most one frame per TIME_WAIT_BITMAP ms and records when it did: with time 5000, a
     * call at 5800 is refused and one at 6001 is accepted and sets time to 6001.
     */
    public boolean canParseImage()
    {
        if(System.currentTimeMillis() > time + TIME_WAIT_BITMAP)
        {
            time = System.currentTimeMillis() ;
            return true ;
        }

        return false;
    }

    /**
     * Raises one sound alert per client whose settings allow it. Every path returns false, so
     * callers learn of alerts only through the callback.
     */
    public boolean newSound(byte[] data, int cum, ManagerAlgorithmCallback callback)
    {
      if(AudioAlgorithm.isSoundAlert(cum))
        {

            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.SOUND,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte audio lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isSound = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    // Each client gets its own Alert object, so the recorder and server handle
                    // them separately.
                    callback.newAlert(alert , client, System.currentTimeMillis());

                }
            }
        }

        return false ;
    }

    /**method to take a new picture in order to perform the analyze**/


    public void newCameraData(byte[] data, ManagerAlgorithmCallback callback) {

        // Throttling comes before the conversion, so skipped frames cost no pixel work.
        if(!canParseImage())
            return ;


        // Created once on first use, then reused for every frame.
        if(rgbFrameBitmap == null)
            rgbFrameBitmap = Bitmap.createBitmap(320,240, Bitmap.Config.ARGB_8888);

        // data must be YUV420SP (NV21) at 320x240 to fill rgbBytes.
        ImageHelper.convertYUV420SPToARGB8888(data, 320, 240, rgbBytes);

        rgbFrameBitmap.setPixels(rgbBytes, 0, 320, 0, 0, 320, 240);

        // Cheap gate: the models run only when the frame's overall colour moved by more than 20 on
        // some channel since the last frame checked, so a still scene never reaches them.
        if(!MotionAlgorithm.isMotion(rgbFrameBitmap , activity))
            return ;

        ErrorHelper.logError(" motion20 passed !!!!!!!");

        // All three models run on the same bitmap before any result is read, so every check below
        // refers to this frame.
        modelVisio.getPredictions(rgbFrameBitmap);


        modelFire.getPredictions(rgbFrameBitmap);

        modelMotion.getPredictions(rgbFrameBitmap);


        // The checks are independent: one frame can raise motion, human, animal, engine and fire
        // alerts together, each as its own Alert per client.
        if(modelMotion.isMotion())
        {
            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.MOTION,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte motion lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isMotion = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    callback.newAlert(alert , client , alertTime);

                }
            }
        }



        if(modelVisio.isHuman())
        {

            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.HUMAN,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte human lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isHuman = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    callback.newAlert(alert , client , alertTime);

                }
            }






        }

        if(modelVisio.isAnimals())
        {

            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.ANIMALS,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte animal lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isAnimals = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    callback.newAlert(alert , client , alertTime);

                }
            }

        }

        if(modelVisio.isEngines())
        {

            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.ENGINES,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte engines lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isEngines = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    callback.newAlert(alert , client , alertTime);

                }
            }

        }


        if(modelFire.isFire())
        {

            clients = Clients.getClients(activity);

            for (Client client : clients)
            {
                if(shouldNotify(TypeAlert.FIRE,client))
                {
                    alertTime = System.currentTimeMillis();
                    ErrorHelper.logError("alerte fire lancée!!!!!!!");
                    Alert alert = new Alert();
                    alert.isFire = true ;
                    alert.dateCreation = DateHelper.GetCurrentDateAsString() ;
                    callback.newAlert(alert , client , alertTime);

                }
            }

        }


    }

    /**
     * Returns false when the fragment disallows analysis or the client has this type turned off.
     * It also returns false when 24 or more camera alerts are stored, and then posts limitVideos
     * for this client, ignoring the response. For example, 23 stored videos allow the alert and 24
     * block it.
     */
    private boolean shouldNotify(TypeAlert typeAlert , Client client)
    {


            //no notification once 24 camera alert videos are stored

        int numberVideos = 0 ;

        // Counts the rows one by one, on every call, even when a check below returns false without
        // using the count.
        Cursor cursor = new DatabaseAlerts(activity).getAlertsAsCamera() ;

        while (cursor.moveToNext() ) {
          numberVideos++ ;
        }

        cursor.close();

        HashMap<String , Object> args = new HashMap<>();
        args.put("id_user_cible" , client.idUser);



        if(!WhileRecordingCameraFragment.canStartAlgorithm.get())
            return false ;


        if(typeAlert == TypeAlert.SOUND)
        {
          if(client.shouldSentNotificationSound(activity)) {

              // The cap is checked only once the client wants this type, so a client with the type
              // turned off triggers no limitVideos request.
              if (numberVideos >= 24) {
                  Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                      @Override
                      public void onResponseJSON(JSONObject reponse) {

                      }
                  });
                  return false;
              }

              return true;
          }
          else
              return false ;
        }

        if(typeAlert == TypeAlert.MOTION)
        {
            if(client.shouldSentNotificationMotion(activity)) {
                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true ;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.FIRE)
        {
            if(client.shouldSentNotificationFire(activity)) {


                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }


        if(typeAlert == TypeAlert.FLOOD)
        {
            if(client.shouldSentNotificationFlood(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.HUMAN)
        {
            if(client.shouldSentNotificationHuman(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.ENGINES)
        {
            if(client.shouldSentNotificationEngines(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.ANIMALS)
        {
            if(client.shouldSentNotificationAnimals(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.PHONE)
        {
            if(client.shouldSentNotificationPhone(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }

        if(typeAlert == TypeAlert.CRYING)
        {
            if(client.shouldSentNotificationCrying(activity)) {

                if (numberVideos >= 24) {
                    Router.limitVideos.duringTaskDo(DuringTaskDo.nothing).execute(activity, args, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject reponse) {

                        }
                    });
                    return false;
                }

                return true;
            }
            else
                return false ;
        }


        // Reached for any type without a branch above, including a null typeAlert.
        return false ;

    }

    /**
     * Implemented by EngineerManager, whose newAlert starts a recording for the given alert and
     * client.
     */
    public interface ManagerAlgorithmCallback {

        public void newAlert(Alert alert , Client c, long time);

    }
}
