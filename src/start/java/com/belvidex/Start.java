package com.belvidex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belvidex.model.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: Robolectric is the Android host here, so this does the host's part and no
 * more. It launches MainActivity, keeps its main looper running in step with the clock, and reads
 * commands from standard input that stand for the touchscreen, printing the screen after each:
 * <pre>
 *   tap ID|TEXT          long ID|TEXT          type ID TEXT
 *   back                 wait SECONDS          shot FILE.png          quit [keep]
 *   background           foreground            push KEY=VALUE...      open [ACTION]
 *   grant                camera FILE...|still|moving|off             mic quiet|loud|off
 *   battery PERCENT
 *   touch X Y            (a touch at that point of the screen, in the pixels of shot)
 * </pre>
 * push stands for the push service handing a message to MyFirebaseMessagingService; the
 * notifications it posts are printed with the screen. grant stands for the user allowing the
 * permissions the app asked for. camera sets what the phone's camera sees, handed to the app as a
 * frame every 100 ms: the pictures in image files (in turn, when several), a still picture or a
 * changing one; mic sets what its microphone hears; battery sets the battery's charge, the
 * system telling of a low battery as it falls to 15 %. open taps the newest notification (or
 * its action with that title). quit keep ends the app but keeps the phone's storage (under
 * target/phones) for its next start.
 * Views are found by their id name or by the text they show, in the activity and in any dialog.
 * Each run is one phone: -Dbelvidex.phone=NAME gives it its device id, and -Dbelvidex.base_url
 * points the app at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private Bitmap frame;

    // What the camera sees: frames shown in turn, each for PICTURE_MS, one handed on every FRAME_MS.
    private static final int FRAME_MS = 100;
    private static final int PICTURE_MS = 250;
    private final List<byte[]> pictures = new ArrayList<>();
    private long lastFrame;
    /**
     * Time origin for choosing which picture the camera sees.
     */
    private final long started = System.currentTimeMillis();
    /** The amplitude of what the microphone hears (16-bit samples): a quiet room at first. */
    public static volatile int loudness;
    public static final int QUIET = 30;
    /**
     * The last charge set, used to tell when the level falls through 15 %.
     */
    private int battery = 100;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's running activity: one per process, as on a device. */
    private static ActivityController<MainActivity> running;

    /**
     * The host's part of a phone: its device id, the app's signing certificate, a back camera and its microphone
     * (hearing Start.loudness), then the app started as the launcher starts it. A phone still
     * running in this process (from an earlier test) is ended first, so its push channel and
     * receiver do not take the new phone's pushes.
     */
    public static ActivityController<MainActivity> launch(String phone) {
        // Ends the earlier phone before shadows are set up for the new one.
        end(running);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application application = RuntimeEnvironment.getApplication();
        // The phone's name is its device id, so phones named differently count as different
        // devices.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        // The signing certificate also comes from the name.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[]{new Signature(phone.getBytes())};
        loudness = QUIET;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // A square wave at about 440 Hz (44100 Hz, 16 bit little-endian).
                for (int i = 0; i + 1 < size; i += 2) {
                    // Every 100 bytes (50 samples) the sign flips, giving a period of 100 samples:
                    // 44100 / 100 = 441 Hz.
                    int sample = (offset + i) / 100 % 2 == 0 ? loudness : -loudness;
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Always a full read, so recording never waits.
                return size;
            }
        });
        // Remembered so the next launch or open ends this activity first.
        return running = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void end(ActivityController<MainActivity> controller) {
        // Nothing to do when there is no phone, or it is already destroyed.
        if (controller == null || controller.get().isDestroyed()) return;
        // Steps down the lifecycle in order from wherever the activity stands.
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        try {
            controller.destroy();
        } catch (IllegalArgumentException e) {
            // A phone of an earlier test: the host has since forgotten the receivers it registered.
        }
    }

    /**
     * The host's part of leaving the app: the activity stopped and the process no longer in the
     * foreground (Robolectric reports it as foreground until told otherwise).
     */
    public static void background(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    public static void foreground(ActivityController<MainActivity> controller) {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart().resume();
    }

    /**
     * The host's part of tapping a notification, or its action with the given title: the intent
     * starts the app in a new task, so the running activity is finished and a new one started.
     */
    public static ActivityController<MainActivity> open(Notification notification, String action) {
        PendingIntent pendingIntent = notification.contentIntent;
        // The last action whose title matches, ignoring case, wins. With none matching, the
        // content intent is used.
        for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
            if (notification.actions[i].title.toString().equalsIgnoreCase(action)) pendingIntent = notification.actions[i].actionIntent;
        }
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        end(running);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The last saved intent is the activity that ends up on top.
        return running = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup();
    }

    private static void setImportance(int importance) {
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(application.getPackageName(),
                Process.myPid(), new String[]{application.getPackageName()});
        process.importance = importance;
        // Replaces the whole process list with this one process.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void run() throws Exception {
        String phone = System.getProperty("belvidex.phone", "phone-1");
        // Storage kept by an earlier "quit keep" is moved in before the app starts, so the app
        // finds it at startup.
        Path dataDir = RuntimeEnvironment.getApplication().getDataDir().toPath(), kept = Paths.get("target/phones", phone);
        if (Files.isDirectory(kept)) move(kept, dataDir);
        boolean keep = false;
        controller = launch(phone);
        activity = controller.get();
        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // Input is read on its own thread so the looper keeps running between commands.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) commands.put(line);
            } catch (Exception ignored) {
            }
            // The end of input acts as "quit" without keep.
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // Two seconds for startup before the first screen is printed.
        run(2);
        printScreen();
        while (true) {
            String line = null;
            while (line == null) {
                // Alternates a 50 ms wait for input with 50 ms of looper, so timers and frames
                // keep going while idle.
                line = commands.poll(50, TimeUnit.MILLISECONDS);
                run(0.05);
            }
            // At most three parts, so the TEXT of "type ID TEXT" keeps its spaces.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            if (words[0].equals("quit")) {
                keep = rest(words).equals("keep");
                break;
            }
            try {
                execute(words);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            run(0.5);
            printScreen();
        }
        end(controller);
        if (keep) {
            // Lets work posted while the activity ends run before storage is moved out.
            run(0.5);
            move(dataDir, kept);
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so directories exist before files
            // are copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(path)) Files.createDirectories(to.resolve(from.relativize(path)));
                else Files.copy(path, to.resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Reverse order deletes contents before their directory.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        }
    }

    private void execute(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(find(rest(words))); break;
            case "long": find(rest(words)).performLongClick(); break;
            // "type ID" with no text clears the field.
            case "type": ((EditText) find(arg)).setText(words.length > 2 ? words[2] : ""); break;
            // Without a Y value this throws, and the error is printed.
            case "touch": touch(Float.parseFloat(arg), Float.parseFloat(words[2])); break;
            case "back": activity.onBackPressed(); break;
            case "wait": run(Double.parseDouble(arg)); break;
            case "shot": shot(arg); break;
            case "background": background(controller); break;
            case "foreground": foreground(controller); break;
            case "open": openNewest(arg); break;
            case "push": push(rest(words)); break;
            case "grant": grant(); break;
            case "camera": camera(rest(words).split("\\s+")); break;
            case "battery": battery(Integer.parseInt(arg)); break;
            // Anything other than "loud" or "quiet" means silence.
            case "mic": loudness = arg.equals("loud") ? 10000 : arg.equals("quiet") ? QUIET : 0; break;
            default: System.out.println("! unknown command " + words[0]);
        }
    }

    private void push(String pairs) {
        HashMap<String, String> data = new HashMap<>();
        for (String pair : pairs.split("\\s+")) {
            String[] keyValue = pair.split("=", 2);
            // A word without "=" gets an empty value.
            data.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // A new service instance for each push.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The user allowing the permissions dialog: the app is paused while it shows, then gets the
     * answer and resumes.
     */
    private void grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no request recorded, camera and microphone are granted and no result is delivered.
        String[] permissions = request != null ? request.requestedPermissions
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // new int[] is all zeros, which is PERMISSION_GRANTED for each permission.
        if (request != null) activity.onRequestPermissionsResult(request.requestCode, permissions, new int[permissions.length]);
        controller.resume();
    }

    private void battery(int percent) {
        // Sticky, so a receiver registered later still gets the level. A scale of 100 makes the
        // level a percent.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Sent only when crossing 15 %. From 20 to 15 it is sent; from 15 to 10 it is not.
        if (percent <= 15 && battery > 15) activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        battery = percent;
    }

    private void camera(String[] names) throws IOException {
        pictures.clear();
        if (names[0].equals("still") || names[0].equals("moving")) {
            // A grey room with a dark figure; when moving, the light changes and the figure walks.
            int[] greys = names[0].equals("still") ? new int[]{140} : new int[]{60, 180, 100, 220, 20, 140};
            // Each picture moves the figure 30 px to the right.
            for (int i = 0; i < greys.length; i++) {
                Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(picture);
                canvas.drawColor(Color.rgb(greys[i], greys[i], greys[i]));
                Paint paint = new Paint();
                paint.setColor(Color.rgb(30, 30, 60));
                canvas.drawRect(40 + 30 * i, 120, 90 + 30 * i, 280, paint);
                pictures.add(frame(picture));
            }
        } else if (!names[0].equals("off")) {
            for (String name : names) {
                byte[] data = Files.readAllBytes(Paths.get(name));
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A file that is not an image fails the whole command. The picture list stays
                // empty, as after "camera off".
                if (picture == null) throw new IllegalArgumentException("no picture in " + name);
                pictures.add(frame(picture));
            }
        }
    }

    /**
     * The camera's NV21 frame of an upright picture. The camera lies sideways in the phone (the
     * app turns its 320x240 frames by 90 degrees), so the picture is turned back and cropped to fill.
     */
    public static byte[] frame(Bitmap picture) {
        Bitmap sensor = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Scaled to cover the sensor after the turn. An upright 480x640 picture gives max(320/640,
        // 240/480) = 0.5.
        float scale = Math.max(320f / picture.getHeight(), 240f / picture.getWidth());
        Matrix matrix = new Matrix();
        // Order matters: centre the picture on the origin, turn it, scale it, then move it to the
        // sensor's centre (160, 120).
        matrix.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        matrix.postRotate(-90);
        matrix.postScale(scale, scale);
        matrix.postTranslate(160, 120);
        new Canvas(sensor).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] argb = new int[320 * 240];
        sensor.getPixels(argb, 0, 320, 0, 0, 320, 240);
        // BT.601: a Y plane, then V and U for each 2x2 block.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < argb.length; i++) {
            int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
            // Luma in the studio range 16..235.
            nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            int x = i % 320, y = i / 320;
            if (x % 2 == 0 && y % 2 == 0) {
                // Chroma row y/2, and x is even, so V goes at x and U at x+1. Each 2x2 block takes
                // the colour of its top-left pixel.
                int uv = 320 * 240 + y / 2 * 320 + x;
                nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return nv21;
    }

    /** Hands a frame to the camera the app previews, if any (see PhoneHardware). */
    public static void showCamera(byte[] frame) {
        // With no preview running, the frame is dropped.
        if (PhoneHardware.PhoneCamera.previewing != null) shadowOf(PhoneHardware.PhoneCamera.previewing).invokePreviewCallback(frame);
    }

    /**
     * A switch that takes only touches (no click) is toggled as a touch would.
     */
    private static void tap(View view) {
        // A CompoundButton or a view with a click listener handles performClick itself.
        if (view instanceof Checkable && !(view instanceof CompoundButton) && !view.hasOnClickListeners()) ((Checkable) view).toggle();
        else view.performClick();
    }

    /** A finger put down and lifted at (x, y), on the dialog shown last or else the activity. */
    private void touch(float x, float y) throws InterruptedException {
        List<View> roots = roots();
        // The last root is the dialog shown last, or the activity when no dialog shows.
        View root = roots.get(roots.size() - 1);
        View decor = activity.getWindow().getDecorView();
        // Dialogs are drawn centred on the screen (see shot).
        if (root != decor) {
            // Moves the point from screen pixels into the dialog's own coordinates.
            x -= (decor.getWidth() - root.getWidth()) / 2f;
            y -= (decor.getHeight() - root.getHeight()) / 2f;
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held for 50 ms, well under a long press.
        run(0.05);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void openNewest(String action) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        if (notifications.isEmpty()) throw new IllegalStateException("no notification");
        controller = open(notifications.get(notifications.size() - 1), action);
        activity = controller.get();
    }

    private static String rest(String[] words) {
        // Words 1 and 2 joined by one space, or "" with no argument.
        return words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "";
    }

    /**
     * Runs the main looper for the given seconds of real time, the clock moving with it, and draws
     * the screen when it changed, as a phone does (scrolls and the drawer's slide move as drawn).
     */
    private void run(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // A frame at most every 100 ms. The picture index is time since start / 250 ms modulo
            // the count: at 1000 ms with 3 pictures, 4 % 3 = 1.
            if (!pictures.isEmpty() && System.currentTimeMillis() - lastFrame >= FRAME_MS) {
                lastFrame = System.currentTimeMillis();
                showCamera(pictures.get((int) ((lastFrame - started) / PICTURE_MS % pictures.size())));
            }
            // Moves the looper's clock 20 ms, matched by the 20 ms sleep, so app time keeps pace
            // with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = activity.getWindow().getDecorView();
            // Drawn only when something changed, and only after layout has given the decor a
            // width.
            if (decor.isDirty() && decor.getWidth() > 0) {
                // The bitmap is reused unless the decor's size changed.
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
                    frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(frame));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private View find(String name) {
        // App ids first, then the platform's own, such as dialog buttons.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        List<View> roots = roots();
        // Dialogs are searched from the one shown last, and the activity last.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id != 0 ? roots.get(i).findViewById(id) : null;
            if (view == null) view = findByText(roots.get(i), name);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private View findByText(View view, String text) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            // Climbs to the nearest clickable ancestor, such as a row around its label. If there
            // is none, the text view itself is returned.
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable.isClickable() ? clickable : view;
        }
        return null;
    }

    private void printScreen() {
        StringBuilder out = new StringBuilder("== screen: ");
        out.append(activity.getCurrentFragment() == null ? "-" : activity.getCurrentFragment().getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            if (root != activity.getWindow().getDecorView()) out.append("-- dialog\n");
            describe(root, out);
        }
        if (ShadowToast.getLatestToast() != null) out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        // Reset so each toast is printed once.
        ShadowToast.reset();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                out.append(" [").append(notification.actions[i].title).append(']');
            }
            out.append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id (NO_ID is -1) print empty brackets.
            String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            out.append("  [").append(id).append("] ").append(view instanceof EditText ? "edit: " : "")
                    .append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1x1, since a bitmap cannot be empty before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            // Each root is centred horizontally. Dialogs are also centred vertically, the same
            // placement touch assumes.
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, root == decor ? 0 : (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + file);
    }
}
