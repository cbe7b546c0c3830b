package com.belvidex;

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
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvidex.model.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: Robolectric is the Android host here, so this does the host's part and no
 * more. It launches MainActivity, keeps its main looper running in step with the clock, and reads
 * commands from standard input that stand for the touchscreen, printing the screen after each:
 * <pre>
 *   tap ID|TEXT          long ID|TEXT          type ID TEXT
 *   back                 wait SECONDS          shot FILE.png          quit
 *   background           foreground            push KEY=VALUE...      open [ACTION]
 * </pre>
 * push stands for the push service handing a message to MyFirebaseMessagingService; the
 * notifications it posts are printed with the screen, and open taps the newest one (or its action
 * with that title).
 * Views are found by their id name or by the text they show, in the activity and in any dialog.
 * Each run is one phone: -Dbelvidex.phone=NAME gives it its device id, and -Dbelvidex.base_url
 * points the app at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The phone's running activity: one per process, as on a device. */
    private static ActivityController<MainActivity> running;

    /**
     * The host's part of a phone: its device id and the app's signing certificate, then the app
     * started as the launcher starts it. A phone still running in this process (from an earlier
     * test) is ended first, so its push channel and receiver do not take the new phone's pushes.
     */
    public static ActivityController<MainActivity> launch(String phone) {
        end(running);
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[]{new Signature(phone.getBytes())};
        return running = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void end(ActivityController<MainActivity> controller) {
        if (controller == null || controller.get().isDestroyed()) return;
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        controller.destroy();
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
        for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
            if (notification.actions[i].title.toString().equalsIgnoreCase(action)) pendingIntent = notification.actions[i].actionIntent;
        }
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        end(running);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        return running = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup();
    }

    private static void setImportance(int importance) {
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(application.getPackageName(),
                Process.myPid(), new String[]{application.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void run() throws Exception {
        controller = launch(System.getProperty("belvidex.phone", "phone-1"));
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
            if (words[0].equals("quit")) break;
            try {
                execute(words);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            run(0.5);
            printScreen();
        }
        end(controller);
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
            case "background": background(controller); break;
            case "foreground": foreground(controller); break;
            case "open": openNewest(arg); break;
            case "push": push(rest(words)); break;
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

    private void openNewest(String action) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        if (notifications.isEmpty()) throw new IllegalStateException("no notification");
        controller = open(notifications.get(notifications.size() - 1), action);
        activity = controller.get();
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
