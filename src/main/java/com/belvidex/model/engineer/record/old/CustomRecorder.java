/*
 * Records one clip with microphone sound from a camera the caller supplies, blocking the calling
 * thread for the clip's ten seconds. It then has the file scanned and reports the alert through
 * the callback.
 */
package com.belvidex.model.engineer.record.old;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.clients.Client;
import com.belvidex.model.engineer.record.tools.CallbackRecorderManager;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ScanHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomRecorder
{
    /**
     * Clip length in milliseconds: the recorder's maximum duration and also how long initInternal
     * sleeps before stopping.
     */
    public static final int DUREE_VIDEO = 10000;

    public static AtomicBoolean isRecording = new AtomicBoolean(false);


    public MainActivity activity;
    public Alert currentAlert;


    /**
     * The file is named from iteration, so iteration 7 gives video_7.mp4 and a repeated iteration
     * reuses the same file. An alert arriving while isRecording is true only sets its kinds on
     * currentAlert.
     */
    public void initRecorder(final Camera camera, long iteration, Alert alert, final CallbackRecorderManager callbackRecorderManager,
                             MainActivity act)
    {
        final File fileOutput = new File(Config.ROOT_FILE, "video_" + iteration + ".mp4");

        if(isRecording.get())
        {
            if(alert.isMotion)
            {
                currentAlert.isMotion = true;
            }
            if(alert.isSound)
            {
                currentAlert.isSound = true;
            }
            if(alert.isFire)
            {
                currentAlert.isFire = true;
            }
            if(alert.isFlood)
            {
                currentAlert.isFlood = true;
            }
            return;
        }
        this.activity = act;
        this.currentAlert = alert;
        alert.videoPath = fileOutput.getAbsolutePath();
        currentAlert.title = DateHelper.GetCurrentDateAsString();
        currentAlert.dateCreation = DateHelper.GetCurrentDateAsString();
        // Expiration in hours: one week after creation
        currentAlert.dateExpiration = (int)(System.currentTimeMillis() / 3600000) + 168;
        currentAlert.identifiant = System.currentTimeMillis() + "";
        initInternal(fileOutput, camera, iteration, alert, callbackRecorderManager);
    }


    /**
     * Runs on the caller's thread and blocks it for DUREE_VIDEO; a null camera makes it return
     * without recording.
     */
    private void initInternal(final File fileOutput, final Camera camera, long iteration, final Alert alert,
                              final CallbackRecorderManager callbackRecorderManager)
    {
        if(camera == null) return;
        // The camera must be unlocked before the recorder can take it with setCamera.
        camera.unlock();
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setCamera(camera);
        // Sources are set before the output format and encoders after it; sound comes from the
        // microphone and is encoded as AMR-NB.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        mediaRecorder.setVideoEncodingBitRate(224000);
        mediaRecorder.setVideoFrameRate(12);
        mediaRecorder.setVideoSize(320, 240);

        mediaRecorder.setOutputFile(fileOutput.getAbsolutePath());
        mediaRecorder.setMaxDuration(DUREE_VIDEO);

        try
        {
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Sleeps for the clip length; an interrupt here jumps to the catch below before stop
            // is called.
            Thread.sleep(DUREE_VIDEO);

            mediaRecorder.stop();
            mediaRecorder.release();

            ScanHelper.scanFiles(new String[]{fileOutput.getAbsolutePath()}, activity);
            ErrorHelper.logError("alert is sound", alert.isSound ? "1":"0");
            // Reports currentAlert with an empty client list.
            callbackRecorderManager.onVideoRecorded(currentAlert, new ArrayList<Client>());
        }
        catch(Exception e)
        {
            ErrorHelper.logError("error custmo recorder", e.toString());
            e.printStackTrace();
            // The recorder is freed and the camera given back locked, as it was handed over.
            mediaRecorder.release();
            camera.lock();
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code up the stack see the interrupt.
            if(e instanceof InterruptedException) Thread.currentThread().interrupt();
        }


    }

}
