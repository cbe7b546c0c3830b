/*
 * Runs a looping camera recorder for alerts: it opens camera 0, or camera 1 if that fails, records
 * a small MP4 clip with no audio source to a new file, and forwards each preview frame to the
 * engineer manager. All camera and recorder work runs on one single-thread executor, so setup, the
 * delayed stop steps and onPause never overlap. When shouldRecord is set, each clip is stopped
 * after ten seconds, scanned and reported through the callback before the next one starts;
 * otherwise the clip file is deleted after five minutes and setup restarts. The recorders, camera,
 * executors and flags are static and so shared by every instance.
 */
package com.belvidex.model.engineer.record.old;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomMediaRecorder
{
    /**
     * Clip length in milliseconds, used both as the recorder's maximum duration and as the wait
     * before a kept clip is stopped: 10000 ms is 10 s.
     */
    public static final int DUREE_VIDEO = 10000;
    public static final int DUREE_VIDEO_PAST = 5000;
    
    /**
     * While true, initRecorder starts nothing and only adds the new alert's kinds to currentAlert;
     * it is cleared after each kept clip and in onPause, and a true value ends the five-minute
     * discard loop.
     */
    public static AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * Read at each setup to pick the path: true keeps and reports the clip after DUREE_VIDEO,
     * false discards it after five minutes.
     */
    public static AtomicBoolean shouldRecord = new AtomicBoolean(false);

    static MediaRecorder mediaRecorderAudio;
    static MediaRecorder mediaRecorderVideo;

    /**
     * Every camera and recorder step runs on this one thread, in the order it was queued.
     */
    static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the five-minute waits, so they never block the executor that stops and restarts
     * clips.
     */
    static Executor executorInternal = Executors.newSingleThreadExecutor();

    /**
     * Opened anew at each setup and released by whichever step ends that clip.
     */
    static Camera camera;
    public MainActivity activity;
    /**
     * The alert clips are recorded for; it stays set across restarts, so each new clip overwrites
     * its videoPath.
     */
    public Alert currentAlert;


    /**
     * While a recording is in progress, the alert's motion, sound, fire and flood flags are merged
     * into currentAlert, and a flag is only ever set here, never cleared. Otherwise the alert gets
     * its title, dates and identifiant, and setup is queued, so this returns at once.
     */
    public void initRecorder(final SurfaceHolder surfaceHolder, Alert alert, final CallbackRecorderManager callbackRecorderManager,
                             MainActivity act)
    {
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
        currentAlert.title = DateHelper.GetCurrentDateAsString();
        currentAlert.dateCreation = DateHelper.GetCurrentDateAsString();
        // Expiration in hours: one week after creation
        currentAlert.dateExpiration = (int)(System.currentTimeMillis() / 3600000) + 168;
        currentAlert.identifiant = System.currentTimeMillis() + "";
        // Setup is queued rather than run here so it waits behind any stop or onPause step already
        // on the executor.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                initInternalVideo(surfaceHolder, callbackRecorderManager);
            }
        });
    }

    /**
     * Stops and releases both recorders and releases the camera on the executor, so it waits for
     * any start already queued. Stop failures, such as stopping a recorder that never started, are
     * only printed. The clip's pending stop step finds its recorder gone and does nothing.
     */
    public void onPause()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the flag lets the next initRecorder start a fresh alert instead of
                // merging into the old one.
                isRecording.set(false);

                if(mediaRecorderAudio != null)
                {
                    try
                    {
                        mediaRecorderAudio.stop();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    mediaRecorderAudio.release();
                }

                if(mediaRecorderVideo != null)
                {
                    try
                    {
                        mediaRecorderVideo.stop();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    mediaRecorderVideo.release();
                    mediaRecorderVideo = null;
                }

                if(camera != null)
                {
                    try
                    {
                        camera.release();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Queues a new setup with the alert kept from before; if initRecorder was never called,
     * currentAlert is null and the setup returns at once.
     */
    public void onResume(final SurfaceHolder surfaceHolder, final CallbackRecorderManager callbackRecorderManager)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                initInternalVideo(surfaceHolder, callbackRecorderManager);
            }
        });

    }


    /**
     * Builds one clip on the executor thread and schedules the step that ends it; that step calls
     * this method again, so clips follow each other until onPause drops the recorder, a camera
     * open or setup fails, or a discard wait finds isRecording true.
     */
    private void initInternalVideo(final SurfaceHolder surfaceHolder, final CallbackRecorderManager callbackRecorderManager)
    {
        ErrorHelper.logError("alert starting to record", "yes");
        // On prépare l'enregistrement vidéo
        if(currentAlert == null) return;

        // A new file per clip, named by the time in milliseconds, so each restart writes to a
        // different file.
        final File fileOutput = new File(Config.ROOT_FILE, "video_" + System.currentTimeMillis() + ".mp4");
        currentAlert.videoPath = fileOutput.getAbsolutePath();
        try
        {
            // If camera 0 cannot be opened, camera 1 is tried and its display orientation is left
            // unchanged; if both fail, the errors are logged and no clip or restart follows.
            camera = Camera.open(0);
            camera.setDisplayOrientation(90);

        }
        catch(RuntimeException eee)
        {
            try
            {
                camera = Camera.open(1);
            }
            catch(RuntimeException eeee)
            {
                ErrorHelper.logError("error getting camera", eee.toString() + eeee.toString());
                return;
            }
        }
        Camera.Parameters params = camera.getParameters();
        for(Camera.Size sizes: params.getSupportedPreviewSizes())
        {
            // The supported sizes are only logged; 320x240 is set whatever they are, matching the
            // video size below.
            ErrorHelper.logError("preview size", sizes.width + "-" + sizes.height);
        }
        params.setPreviewSize(320, 240);
        // NV21 is chosen when the camera lists it; otherwise the default preview format stays.
        for(int x: params.getSupportedPreviewFormats())
        {
            if(x == ImageFormat.NV21)
            {
                params.setPreviewFormat(x);
            }
        }
        camera.setParameters(params);
        // The camera must be unlocked before setCamera can hand it to the recorder.
        camera.unlock();

        mediaRecorderVideo = new MediaRecorder();
        mediaRecorderVideo.setOrientationHint(90);
        mediaRecorderVideo.setCamera(camera);
        // MediaRecorder needs the video source set before the output format, and the encoder, rate
        // and size after it; with no audio source set, the clip has no sound track.
        mediaRecorderVideo.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mediaRecorderVideo.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorderVideo.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // 224000 bit/s at 12 frames/s is about 28000 bytes per second, so a 10 s clip comes to
        // roughly 280000 bytes of video.
        mediaRecorderVideo.setVideoEncodingBitRate(224000);
        mediaRecorderVideo.setVideoFrameRate(12);
        mediaRecorderVideo.setVideoSize(320, 240);
        mediaRecorderVideo.setPreviewDisplay(surfaceHolder.getSurface());


        mediaRecorderVideo.setOutputFile(fileOutput.getAbsolutePath());
        // The recorder itself stops writing after 10000 ms, even before the stop step comes.
        mediaRecorderVideo.setMaxDuration(DUREE_VIDEO);
        // The steps scheduled below stop this clip only while its recorder is still the current one.
        final MediaRecorder recorder = mediaRecorderVideo;

        try
        {
            mediaRecorderVideo.prepare();
            mediaRecorderVideo.start();

            // Each preview frame goes to the engineer manager with rotation 90 when one exists;
            // frames are skipped while it is null.
            camera.setPreviewCallback(new Camera.PreviewCallback()
            {
                @Override
                public void onPreviewFrame(byte[] byteTableau, Camera cameraInside)
                {
                    if(MainActivity.engineerManager != null) MainActivity.engineerManager.newCameraFrame(byteTableau, cameraInside, 90);
                }
            });

            // On attend un certain temps
            if(shouldRecord.get())
            {
                // On arrête d'enregistrer
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A plain thread does the ten-second wait so the executor stays free
                            // for onPause and other steps meanwhile.
                            Thread.sleep(DUREE_VIDEO);
                            executor.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs on the executor to keep it in order with onPause. If
                                    // onPause already stopped this recorder, nothing is done here:
                                    // onResume starts a loop of its own.
                                    if(recorder != mediaRecorderVideo) return;
                                    boolean isStopped = true;
                                    try
                                    {
                                        mediaRecorderVideo.stop();
                                    }
                                    catch (RuntimeException e)
                                    {
                                        // No valid data was recorded: the file is no clip.
                                        isStopped = false;
                                        fileOutput.delete();
                                    }
                                    // Released whether or not stop succeeded.
                                    mediaRecorderVideo.release();
                                    ScanHelper.scanFiles(new String[]{fileOutput.getAbsolutePath()}, activity);
                                    ErrorHelper.logError("alert finished recording", "yes");
                                    // Only a stopped clip is reported, with an empty client list;
                                    // currentAlert's videoPath still names this file here because
                                    // the next setup has not run yet.
                                    if(isStopped && callbackRecorderManager != null) callbackRecorderManager.onVideoRecorded(currentAlert, new ArrayList<Client>());

                                    // Cleared before the restart so initRecorder accepts a new
                                    // alert again.
                                    isRecording.set(false);
                                    try
                                    {
                                        camera.release();
                                    }
                                    catch (Exception eeee)
                                    {
                                        eeee.printStackTrace();
                                    }
                                    // Called directly, already on the executor thread, so the next
                                    // clip starts before any step queued meanwhile.
                                    initInternalVideo(surfaceHolder, callbackRecorderManager);
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
            else
            {
                executorInternal.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Five minutes is 300000 ms; executorInternal runs these waits one
                            // after another.
                            Thread.sleep(5 * 60 * 1000l);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // If isRecording is true on waking, nothing is queued and the loop ends
                        // with this recorder left in place.
                        if(!isRecording.get())
                        {
                            executor.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(recorder != mediaRecorderVideo) return;
                                    try
                                    {
                                        mediaRecorderVideo.stop();
                                    }
                                    catch (RuntimeException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    mediaRecorderVideo.release();
                                    ErrorHelper.logError("There is nothing so need to restart");
                                    try
                                    {
                                        camera.release();
                                    }
                                    catch (Exception eeee)
                                    {
                                        eeee.printStackTrace();
                                    }

                                    // The discarded clip is deleted before setup starts again, so
                                    // with shouldRecord false no clip file is kept.
                                    fileOutput.delete();
                                    initInternalVideo(surfaceHolder, callbackRecorderManager);
                                }
                            });
                        }
                    }
                });

            }


        }
        catch(Exception e)
        {
            // A failed prepare or start is logged, and the recorder and camera are released; no
            // restart is scheduled until the next resume.
            ErrorHelper.logError("error custmo recorder", e.toString());
            e.printStackTrace();
            mediaRecorderVideo.release();
            camera.release();
        }


    }

}
