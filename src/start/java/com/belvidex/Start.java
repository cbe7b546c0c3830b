package com.belvidex;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.belvidex.model.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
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
import java.util.Arrays;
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
 *   background           foreground            push KEY=VALUE...
 *   allow                frames N [LUMA]
 * </pre>
 * push stands for the push service handing a message to MyFirebaseMessagingService; the
 * notifications it posts are printed with the screen. allow is the user allowing the app's last
 * permission request; frames feeds N preview frames (colour bars, or plain grey of that luma) to
 * the camera the app previews (see PhoneHardware). quit keep ends the app but keeps the phone's
 * storage (under target/phones) for its next start.
 * Views are found by their id name or by the text they show, in the activity and in any dialog.
 * Each run is one phone: -Dbelvidex.phone=NAME gives it its device id, and -Dbelvidex.base_url
 * points the app at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest answered;
    private static ActivityController<MainActivity> launched;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's part of a phone: its device id, the app's signing certificate and a back camera,
     * then the app started as the launcher starts it. The app launched before, a phone of an
     * earlier test in this JVM, is paused, so that it takes no more pushes.
     */
    public static ActivityController<MainActivity> launch(String phone) {
        if (launched != null && launched.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
            launched.pause();
        Application application = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[]{new Signature(phone.getBytes())};
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched;
    }

    @Test
    public void run() throws Exception {
        String phone = System.getProperty("belvidex.phone", "phone-1");
        Path dataDir = RuntimeEnvironment.getApplication().getDataDir().toPath(), kept = Paths.get("target/phones", phone);
        if (Files.isDirectory(kept)) move(kept, dataDir);
        boolean keep = false;
        controller = launch(phone);
        activity = controller.get();
        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) commands.put(line);
            } catch (Exception ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        run(2);
        printScreen();
        while (true) {
            String line = null;
            while (line == null) {
                line = commands.poll(50, TimeUnit.MILLISECONDS);
                run(0.05);
            }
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
        controller.pause().stop().destroy();
        if (keep) {
            run(0.5);
            move(dataDir, kept);
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(path)) Files.createDirectories(to.resolve(from.relativize(path)));
                else Files.copy(path, to.resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        }
    }

    private void execute(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": find(rest(words)).performClick(); break;
            case "long": find(rest(words)).performLongClick(); break;
            case "type": ((EditText) find(arg)).setText(words.length > 2 ? words[2] : ""); break;
            case "back": activity.onBackPressed(); break;
            case "wait": run(Double.parseDouble(arg)); break;
            case "shot": shot(arg); break;
            case "background": controller.pause().stop(); break;
            case "foreground": controller.restart().resume(); break;
            case "push": push(rest(words)); break;
            case "allow": allow(); break;
            case "frames": frames(Integer.parseInt(arg), words.length > 2 ? Integer.parseInt(words[2]) : -1); break;
            default: System.out.println("! unknown command " + words[0]);
        }
    }

    private void push(String pairs) {
        HashMap<String, String> data = new HashMap<>();
        for (String pair : pairs.split("\\s+")) {
            String[] keyValue = pair.split("=", 2);
            data.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** As Android does around its permission dialog: pause, the answer, resume. */
    private void allow() {
        answered = shadowOf(activity).getLastRequestedPermission();
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(answered.requestedPermissions);
        activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions,
                new int[answered.requestedPermissions.length]);
        controller.resume();
    }

    /** Feeds NV21 320x240 frames, one every 50 ms, to the camera whose preview started last. */
    private void frames(int count, int luma) throws InterruptedException {
        byte[] frame = new byte[320 * 240 * 3 / 2];
        int[][] bars = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34}, {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                int[] yuv = luma < 0 ? bars[x * bars.length / 320] : new int[]{luma, 128, 128};
                frame[y * 320 + x] = (byte) yuv[0];
                int chroma = 320 * 240 + (y / 2) * 320 + (x / 2) * 2;
                frame[chroma] = (byte) yuv[2];
                frame[chroma + 1] = (byte) yuv[1];
            }
        }
        for (int i = 0; i < count; i++) {
            if (PhoneHardware.PhoneCamera.previewing == null) throw new IllegalStateException("no camera preview");
            shadowOf(PhoneHardware.PhoneCamera.previewing).invokePreviewCallback(Arrays.copyOf(frame, frame.length));
            run(0.05);
        }
    }

    private static String rest(String[] words) {
        return words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "";
    }

    /** Runs the main looper for the given seconds of real time, the clock moving with it. */
    private void run(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id != 0 ? roots.get(i).findViewById(id) : null;
            if (view == null) view = findByText(roots.get(i), name);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private View findByText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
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
        ShadowToast.reset();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered)
            out.append("-- permission request: ").append(String.join(", ", request.requestedPermissions)).append('\n');
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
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
