package com.belvidex.controller;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;
import com.belvidex.model.helper.PermissionHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen of the camera phone while it watches: the camera's preview frames (NV21, 320x240) and
 * the microphone (PCM 16 bit mono, 44100 Hz) are fed to MainActivity.engineerManager while the
 * screen is resumed; the frames are shown as the preview, and the viewers it serves are listed
 * with their detections.
 */
public class WhileRecordingCameraFragment extends ParentFragment {

    /**
     * True while this screen feeds the camera and the microphone; detection is skipped otherwise.
     */
    public static AtomicBoolean canStartAlgorithm = new AtomicBoolean(false);

    /**
     * The restart alarm: while the screen runs it is pushed back every RESTART_REARM ms, so it
     * only goes off RESTART_DELAY ms after the screen was paused or the process died, and then
     * brings MainActivity back (recreateApp shows this screen again). DrawerLeft's quit cancels it.
     */
    public static AlarmManager mgr;
    public static PendingIntent intentRestart;

    /**
     * A fixed request code gives the same PendingIntent after the process restarts, so cancel
     * still finds the alarm.
     */
    private static final int REQUEST_RESTART = 654321;
    /**
     * With a 2 minute delay rearmed every minute, the alarm always lies 1 to 2 minutes ahead while
     * the screen runs, so it never fires then.
     */
    private static final long RESTART_DELAY = 2 * 60 * 1000;
    private static final long RESTART_REARM = 60 * 1000;

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private static final int SAMPLE_RATE = 44100;
    /**
     * Bytes per read: 4096 bytes is 2048 samples, about 46 ms at 44100 Hz.
     */
    private static final int READ_SIZE = 4096;

    TextView textViewMonId;
    ImageView imageViewPreview;
    ListView listViewClients;

    // The preview: a frame's pixels, turned by 90 degrees as the camera lies in the phone.
    private final int[] previewPixels = new int[WIDTH * HEIGHT];
    private final Bitmap frameBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    /**
     * Rotated shape, 240 wide by 320 high.
     */
    private final Bitmap previewBitmap = Bitmap.createBitmap(HEIGHT, WIDTH, Bitmap.Config.ARGB_8888);
    private final Matrix frameToPreview = ImageHelper.getTransformationMatrix(WIDTH, HEIGHT, HEIGHT, WIDTH, 90, false);

    // One camera and one microphone for the process: a new screen (recreateApp) may resume
    // before the one it replaces is paused, so the screen that opened them is kept and only it
    // closes them.
    private static WhileRecordingCameraFragment owner;
    private static Camera camera;
    private static SurfaceTexture surfaceTexture;
    private static volatile AudioRecord audioRecord;
    private static Thread threadAudio;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable rearmRestart = new Runnable() {
        @Override
        public void run() {
            setRestartAlarm();
            handler.postDelayed(this, RESTART_REARM);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_while_recording_camera, container,false);

        textViewMonId=(TextView)view.findViewById(R.id.monid);
        imageViewPreview=(ImageView)view.findViewById(R.id.preview);
        // The view shows previewBitmap itself. Frames are drawn into it and invalidate() redraws
        // it.
        imageViewPreview.setImageBitmap(previewBitmap);
        listViewClients=(ListView)view.findViewById(R.id.listViewClients);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Top-level screen, like the camera list: the toolbar opens the drawer instead of going
        // back.
        hasBack=false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setNavigationIcon(R.drawable.menu);
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        textViewMonId.setText(getString(R.string.yourid)+" "+SessionManager.getSession(activity).getString("room_id",null));

        update();

    }

    @Override
    public void onResume() {
        super.onResume();

        PermissionHelper.check(activity);

        // The stop methods are static, so they close devices left open by a previous screen before
        // this one opens them again.
        stopMicrophone();
        stopCamera();
        // Set before opening, so a later pause of the replaced screen (owner != this) leaves these
        // devices open.
        owner = this;
        startCamera();
        startMicrophone();

        canStartAlgorithm.set(true);

        // Sets the alarm now and schedules the next rearm.
        rearmRestart.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        release();

        // The alarm stays set, so the app comes back if it does not return here by itself.
        handler.removeCallbacks(rearmRestart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        release();

        handler.removeCallbacks(rearmRestart);

        // With no viewer left the phone is no longer a camera, so nothing should bring it back.
        if (mgr != null && intentRestart != null && new DatabaseClients(activity).numberOfRows() == 0) {
            mgr.cancel(intentRestart);
        }
    }

    private void release() {

        // Only the screen that opened the devices closes them.
        if (owner != this) return;
        owner = null;

        // Detection stops before its frames and sound stop.
        canStartAlgorithm.set(false);

        stopMicrophone();
        stopCamera();
    }

    /**
     * Lists the viewers again from the clients table: their id and the detections they asked for.
     */
    public void update() {

        // listViewClients is null before onCreateView.
        if (listViewClients == null) return;

        ArrayList<Client> clients = Clients.getClients(activity);

        listViewClients.setAdapter(new ArrayAdapter<Client>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, clients) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                Client client = getItem(position);

                ((TextView) view.findViewById(android.R.id.text1)).setText(client.idRoom);
                ((TextView) view.findViewById(android.R.id.text2)).setText(detections(client));

                return view;
            }
        });

    }

    private String detections(Client client) {

        ArrayList<String> names = new ArrayList<>();
        if (client.detectMotion) names.add(getString(R.string.motion));
        if (client.detectHuman) names.add(getString(R.string.human));
        if (client.detectAnimals) names.add(getString(R.string.animals));
        if (client.detectEngines) names.add(getString(R.string.engines));
        if (client.detectFire) names.add(getString(R.string.fire));
        if (client.detectFlood) names.add(getString(R.string.flood));
        if (client.detectSound) names.add(getString(R.string.sound));
        if (client.detectCrying) names.add(getString(R.string.crying));
        if (client.detectPhone) names.add(getString(R.string.phone));

        return TextUtils.join(", ", names);
    }

    private void setRestartAlarm() {

        // mgr and intentRestart are static, so the same alarm can be cancelled by onDestroy and
        // the drawer's quit.
        if (mgr == null) mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        if (intentRestart == null) {
            // An activity still alive is brought to the front as it is; a dead one is started.
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for pending intents from Android 12 on.
            intentRestart = PendingIntent.getActivity(activity.getApplicationContext(), REQUEST_RESTART, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Setting the alarm again for the same PendingIntent replaces the previous time.
        // RTC_WAKEUP fires even while the phone sleeps.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_DELAY, intentRestart);
    }

    /**
     * Opens camera 0, or camera 1 when 0 fails, and previews it into an off-screen texture so its
     * frames reach the preview callback. Without the camera permission nothing is opened; the
     * next resume tries again.
     */
    private void startCamera() {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            try {
                camera = Camera.open(1);
            } catch (RuntimeException ee) {
                ErrorHelper.logError("error getting camera", ee.toString());
                return;
            }
        }

        try {
            // The detection and the recorder expect NV21 frames of 320x240.
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(WIDTH, HEIGHT);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);

            // A preview needs a target. This texture is never shown, and the frames are used from
            // the callback.
            surfaceTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(surfaceTexture);

            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cameraInside) {
                    showPreview(data);
                    // 90 is the same turn as the preview's.
                    if (MainActivity.engineerManager != null) MainActivity.engineerManager.newCameraFrame(data, cameraInside, 90);
                }
            });

            camera.startPreview();

        } catch (Exception e) {
            ErrorHelper.logError("error starting camera", e.toString());
            // A half-started camera is released, so the next resume opens it afresh.
            stopCamera();
        }
    }

    /**
     * Shows a frame in the preview; the camera's callbacks come on the main thread.
     */
    private void showPreview(byte[] data) {

        // An NV21 frame of 320x240 needs 320*240*3/2 = 115200 bytes. Shorter buffers are skipped.
        if (imageViewPreview == null || data == null || data.length < WIDTH * HEIGHT * 3 / 2) return;

        ImageHelper.convertYUV420SPToARGB8888(data, WIDTH, HEIGHT, previewPixels);
        frameBitmap.setPixels(previewPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        new Canvas(previewBitmap).drawBitmap(frameBitmap, frameToPreview, null);
        imageViewPreview.invalidate();
    }

    private static void stopCamera() {

        if (camera != null) {
            try {
                // The callback is removed first, so no frame arrives while the camera is released.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                ErrorHelper.logError("error stopping camera", e.toString());
            }
            // Released even when stopping the preview failed.
            camera.release();
            camera = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Reads the microphone on its own thread. Each read goes to the engineer with its loudness:
     * the sum of the absolute values of its samples.
     */
    private void startMicrophone() {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return;

        // At least READ_SIZE, so one full read fits in the buffer.
        int bufferSize = Math.max(READ_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            ErrorHelper.logError("error getting microphone", e.toString());
            return;
        }

        // Construction can succeed without a usable microphone. The record is then dropped and no
        // thread is started.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }

        record.startRecording();
        // Published only once recording runs. The thread loops while audioRecord is this record,
        // so a stop or a newer start ends it.
        audioRecord = record;

        threadAudio = new Thread(new Runnable() {
            @Override
            public void run() {

                long start = System.currentTimeMillis();
                long totalBytes = 0;

                while (audioRecord == record) {

                    // A new array each time: the engineer hands it on to other threads.
                    byte[] data = new byte[READ_SIZE];
                    int numBytesRead = record.read(data, 0, READ_SIZE);
                    // 0 or a negative error code, for example after stop, ends the thread.
                    if (numBytesRead <= 0) break;

                    int cum = 0;
                    for (int i = 0; i + 1 < numBytesRead; i += 2) {
                        // Samples are 16 bit little-endian. The sum fits an int: 2048 samples *
                        // 32768 = 67,108,864.
                        cum += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                    }

                    if (MainActivity.engineerManager != null) MainActivity.engineerManager.newSound(data, cum, numBytesRead);

                    // A microphone cannot give sound ahead of time; a read that does (one that
                    // never blocks) waits until the sound it returned would have been heard.
                    totalBytes += numBytesRead;
                    // Each read of 4096 bytes is 4096*1000/88200 = 46 ms of sound. After 10 reads
                    // the thread may be no further than 464 ms past start.
                    long ahead = start + totalBytes * 1000 / (SAMPLE_RATE * 2) - System.currentTimeMillis();
                    if (ahead > 0) {
                        try {
                            Thread.sleep(ahead);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        });
        threadAudio.start();
    }

    private static void stopMicrophone() {

        AudioRecord record = audioRecord;
        // Cleared first so that the reading thread's loop check fails.
        audioRecord = null;
        if (record == null) return;

        try {
            record.stop();
        } catch (IllegalStateException e) {
            ErrorHelper.logError("error stopping microphone", e.toString());
        }

        // The reading thread leaves its loop once stopped; it is waited for before the release.
        if (threadAudio != null) {
            try {
                // Waits at most one second.
                threadAudio.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            threadAudio = null;
        }

        record.release();
    }

}
