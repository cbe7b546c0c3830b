/*
 * Takes raw audio buffers and camera frames, hands them to RecorderManager for recording, and runs
 * ManagerAlgorithm analysis on one background thread, so audio and camera analyses of this
 * instance never overlap. A busy flag per stream keeps new buffers out of analysis while one task
 * is pending. Recording still gets every audio buffer and every camera frame that passes the rate
 * limit. When analysis raises an alert, newAlert starts a recording on its own thread.
 * onVideoRecorded then stores the alert, posts it to the server for each client and pushes the
 * alert list over open data channels. A watchdog thread restarts the app if the camera-analysis
 * counter stalls for five minutes while clients exist.
 */
package com.belvidex.model.engineer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.belvidex.MainActivity;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.engineer.algorithms.ManagerAlgorithm;
import com.belvidex.model.engineer.record.RecorderManager;
import com.belvidex.model.engineer.record.tools.CallbackRecorderManager;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.SendDataChannelData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class EngineerManager implements CallbackRecorderManager , ManagerAlgorithm.ManagerAlgorithmCallback {
    RecorderManager recorderManager;
    ManagerAlgorithm managerAlgorithm;
    MainActivity activity;

    /**
     * Shared across instances; false while an audio analysis is queued or running, so audio
     * buffers that come meanwhile are only recorded.
     */
    public static AtomicBoolean isAlgorithmAudioOK = new AtomicBoolean(true);
    /**
     * Counts finished camera-analysis tasks across all instances; the watchdog compares snapshots
     * of it taken five minutes apart to decide whether to restart.
     */
    private static AtomicInteger numberPred = new AtomicInteger(0);

    /**
     * Optional hook run at the start of onVideoRecorded, before the alert is stored; when null
     * nothing extra runs.
     */
    public static Runnable whenVideoIsRecorded;

    /**
     * A single thread serves both audio and camera analysis, so within this instance the two run
     * one after another, never at once.
     */
    Executor algorithmExecutor = Executors.newSingleThreadExecutor();

    /**
     * Per-instance busy flag for camera analysis: false from the moment a frame is queued until
     * its task finishes, so at most one camera task is queued or running.
     */
    AtomicBoolean isLastAlgOK = new AtomicBoolean(true);

    public EngineerManager(MainActivity activity) {
        if(this.activity != null)
            return ;

        this.activity = activity ;

        // The recorder works on 320x240 frames, the same size assumed by the bitmap conversion
        // below and by ManagerAlgorithm.
        this.recorderManager = new RecorderManager(320 , 240 ,activity) ;
        this.managerAlgorithm = new ManagerAlgorithm(activity) ;

        //we check if no prediction has run for a while to restart the application
        if(numberPred.get() != 0)
            return ;
        // Started only while numberPred is still 0; once any camera task has finished, later
        // instances start no watchdog of their own.
        checkIsRunning();

    }

    private void checkIsRunning()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    // Snapshot taken before sleeping; if no camera task bumps the counter during
                    // the next five minutes and at least one client is registered, the app is
                    // restarted.
                    int l = numberPred.get() ;
                    try {
                        // 1000 * 60 * 5 = 300000 ms, that is five minutes.
                        Thread.sleep(1000 * 60 * 5);
                        if(l == numberPred.get() && activity != null && Clients.getClients(activity).size() > 0)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    restart() ;
                                }
                            });
                    } catch (InterruptedException interruptedException) {
                        // An interruption only logs; the loop keeps going, so this thread lives
                        // until the process exits.
                        interruptedException.printStackTrace();
                    }
                }
            }
        }).start();

    }


    /**
     * Schedules MainActivity to start about one second from now through AlarmManager, then ends
     * the process; the alarm has to be set before System.exit, or nothing would relaunch the app.
     */
    private void restart()
    {
        Intent mStartActivity = new Intent(activity, MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // repeated restarts leave only one scheduled launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, mPendingIntent);
        System.exit(0);
    }



    /*
     * sound -- get a sound frame and record data
     *  and pass it to managerAlgorithm to do something with it
     * */

    public void newSound(byte[] data, int cum, int numBytesRead) {


        // Recording comes first and is unconditional, so each buffer is recorded even when
        // analysis is skipped.
        this.recorderManager.newSound(data , numBytesRead);

        // Skips analysis of this buffer while an earlier audio task is queued or running; the flag
        // is static, so this holds across all instances.
        if(!isAlgorithmAudioOK.get()) {
            return ;
        }

        // Cleared before queuing so that buffers arriving meanwhile are skipped; the task sets it
        // back to true once analysis returns.
        isAlgorithmAudioOK.set(false);

        algorithmExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // cum is the intensity value that AudioAlgorithm.isSoundAlert accumulates to
                // decide on a sound alert.
                managerAlgorithm.newSound(data, cum , EngineerManager.this::newAlert);
                isAlgorithmAudioOK.set(true);
            }
        });
    }




    /*
     * camera-- get a camera frame and record data
     *  and pass it to managerAlgorithm to do something with it
     *  if detecting successful ==> start registering
     * */
    long currenttimestamp = System.currentTimeMillis();
    /**
     * The minimum gap between accepted frames is numerateur / 10 ms: 90 ms at the start. It moves
     * in steps of 10, so the division stays exact.
     */
    int numerateur = 900 ;
    /**
     * synchronized so the rate-limit fields are read and updated by one camera callback at a time.
     */
    public synchronized void newCameraFrame(byte[] data , Camera camera  , int orientation )
    {
        //adapt the frame rate toward one frame every 100 ms

        long dernier = (System.currentTimeMillis() -  currenttimestamp);
        // A frame arriving sooner than numerateur / 10 ms after the last accepted one is dropped
        // entirely: it is neither recorded, offered nor analysed.
        if(dernier < numerateur / 10)
            return ;

        // Feedback toward a 100 ms gap: a gap of 120 ms lowers numerateur from 900 to 890 (next
        // minimum 89 ms), a gap of 95 ms raises it to 910 (minimum 91 ms), and exactly 100 ms
        // leaves it unchanged.
        if(dernier > 100)
            numerateur -= 10 ;
        else if(dernier < 100)
            numerateur+= 10 ;
        

        // Refreshed only for accepted frames, so the gap is always measured between accepted
        // frames.
        currenttimestamp = System.currentTimeMillis();


        this.recorderManager.newFrame(ByteBuffer.wrap(data));

        //offer the bitmap
        for(PeerConnectionDataChannel peerConnectionDataChannel : activity.getListPeerConnectionClient().values())
        {

            // isBitmapSent gives each connection one avatar bitmap; a connection that is not yet
            // connected is tried again on later frames, because the flag is set only once it is
            // connected.
            if(peerConnectionDataChannel.isBitmapSent)
                continue;

            if(peerConnectionDataChannel.isConnected()) {
                // The frame is read as NV21 at 320x240; direction 0 leaves the bitmap unrotated.
                Bitmap bitmap = YUVtoBitmap(new YuvImage(data,  ImageFormat.NV21, 320, 240, null), 320, 240, 0);
                peerConnectionDataChannel.isBitmapSent = true;
                HashMap<String , String> hashMap = new HashMap<>();
                hashMap.put("bitmap",ImageHelper.bitMapToString(bitmap));
                hashMap.put("type" ,  "avatar-bitmap"); ;
                // The message carries the bitmap as a string under bitmap and the tag
                // avatar-bitmap under type.
                SendDataChannelData.send(hashMap , peerConnectionDataChannel);
            }
        }

        // Frames arriving while a camera task is pending are recorded and offered as avatars but
        // not analysed.
        if(!isLastAlgOK.get())
            return ;

        isLastAlgOK.set(false);

        algorithmExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // When the fragment disallows analysis, the task still clears the busy flag and
                // bumps numberPred, so the watchdog sees activity even though nothing was
                // analysed.
                if(WhileRecordingCameraFragment.canStartAlgorithm.get())
                    managerAlgorithm.newCameraData(data ,
                        EngineerManager.this::newAlert);

                isLastAlgOK.set(true);

                numberPred.set(numberPred.get() + 1);

            }
        });

    }



    /**
     * Called by RecorderManager once the alert video exists. It runs the hook, stores the alert
     * for these clients and notifies the server per client. It then pushes the alert list to each
     * client with a data channel and lets Alerts prune stored alerts.
     */
    @Override
    public void onVideoRecorded(Alert alert, ArrayList<Client> clients) {


        if(whenVideoIsRecorded != null)
            whenVideoIsRecorded.run(); ;

        {
            alert.registerAlertFromCamera(activity ,clients);
        }

        signalToClients(alert , clients , activity);


        // Clients without a peer data channel are skipped here; they still got the server request
        // from signalToClients.
        for(Client client : clients)
        {
            //send alerts if this user is there
            if(activity.getPeerConnectionDataChannel(client.idUser) != null)
                Alerts.sendAlerts(activity.getPeerConnectionDataChannel(client.idUser), activity);

    }
        //lets make a cleaner here
        Alerts.checkDeleteAlerts(activity);


        ErrorHelper.logError("alert is registered yeeeeeeessssss");




    }



    /**
     * Sends one detectSMTHG request per client, reusing a single map whose keys are overwritten on
     * each pass. identifiant gets the client id appended after an underscore, each flag is sent as
     * 1 or 0, and the response is ignored.
     */
    private void signalToClients(Alert alert, ArrayList<Client> clients , Context context) {
        HashMap<String , Object > params = new HashMap<>();

        for (Client client : clients)
        {
            String idClient = client.idUser ;
            params.put("id_user_cible" , idClient);
            params.put("identifiant", alert.identifiant + "_" + idClient) ;
            params.put("title",alert.title);

            params.put("date_expiration",alert.dateExpiration);
            params.put("date_creation", alert.dateCreation) ;

            params.put("is_sound",  alert.isSound ? "1" : "0");
            params.put("is_fire",   alert.isFire ? "1" : "0");
            params.put("is_motion", alert.isMotion ? "1" : "0") ;
            params.put("is_flood",  alert.isFlood ? "1" : "0") ;

            params.put("is_human",  alert.isHuman ? "1" : "0") ;
            params.put("is_phone",  alert.isPhone ? "1" : "0") ;
            params.put("is_crying", alert.isCrying ? "1" : "0") ;
            params.put("is_animals",alert.isAnimals ? "1" : "0") ;
            params.put("is_engines",alert.isEngines ? "1" : "0") ;

            Router.detectSMTHG.duringTaskDo(DuringTaskDo.nothing).execute(context , params , new ResponseRoute() {
                @Override
                public void onResponseJSON(JSONObject reponse) {

                };
            });

        }



    }

    /**
     * Converts through a full-quality JPEG round trip: compressToJpeg over the rectangle from 0,0
     * to width,height, decode, then rotate by direction degrees. The rectangle must lie within the
     * image.
     */
    public Bitmap YUVtoBitmap(YuvImage image, int width, int height, int direction ) {
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 100, baout);
        byte[] bytes = baout.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return rotationBitmap(bmp, direction);
    }




    /**
     * Each alert gets its own thread, so recording runs off the analysis thread. ManagerAlgorithm
     * calls this once per client and type, so several recordings can start from one frame. The
     * recording is stamped with the time the thread runs.
     */
    @Override
    public void newAlert(Alert alert, Client c , long time) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                EngineerManager.this.recorderManager.record(alert , c , System.currentTimeMillis() , EngineerManager.this::onVideoRecorded);
            }
        }).start();

        }

    /**
     * Rotates by ange degrees; createBitmap applies the matrix with filtering on and returns a new
     * bitmap sized to fit the rotated image.
     */
    private Bitmap rotationBitmap(Bitmap bitmap, float ange) {
        Matrix m = new Matrix();
        m.postRotate(ange);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
    }
