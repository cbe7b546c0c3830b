package com.belvidex.session;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.PresentationFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.User;
import com.belvidex.model.databases.DatabaseParent;
import com.belvidex.model.requete.Router;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phones of these tests: the app started against the backend stand-in, and the other phone
 * played over HTTP.
 */
class Phones {

    /** The test's phone: dialogs of phones that earlier tests left running are not its own. */
    private static MainActivity phone;

    /** A phone's first start. */
    static ActivityController<MainActivity> start(String name) throws Exception {
        prepare();
        return launch(name);
    }

    /** A later start: the device was signed in by User.login before the app opens. */
    static ActivityController<MainActivity> signedIn(String name) throws Exception {
        prepare();
        // The application's session, so the login values are stored before any activity exists.
        final SessionManager session = SessionManager.getSession(RuntimeEnvironment.getApplication());
        // The login parameters as the splash screen stores them.
        session.setString("fcm_token", FirebaseInstanceId.getInstance().getToken());
        session.setString("ios_token", "no");
        session.setString("tel_type", "android");
        session.setString("language", Locale.getDefault().getDisplayLanguage());
        session.setString("tel_nom", Build.MODEL);
        session.setString("tel_id", name);
        // The callback does nothing; the login is awaited through getIsLogged instead.
        User.login(RuntimeEnvironment.getApplication(), () -> { });
        if (!until(session::getIsLogged))
            throw new AssertionError("no login");
        ActivityController<MainActivity> controller = launch(name);
        // Waits for any first fragment, not a given screen.
        until(() -> controller.get().getCurrentFragment() != null);
        return controller;
    }

    /**
     * A phone an earlier test left on the splash signs in 7 s later with the session there is
     * then, this test's: it is let do so first. The database connection of earlier tests' phones
     * is dropped.
     */
    private static void prepare() throws Exception {
        Backend.get();
        // The wait ends when no thread's stack holds a frame of a PresentationFragment inner
        // class.
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(PresentationFragment.class.getName() + "$"))));
        // Cleared after the wait, so the new phone opens its own database connection.
        DatabaseParent.db = null;
    }

    private static ActivityController<MainActivity> launch(String name) {
        ActivityController<MainActivity> controller = Start.launch(name);
        // Kept so that dialog lookups count only this phone's dialogs.
        phone = controller.get();
        return controller;
    }

    static String idUser(Context context) {
        return SessionManager.getSession(context).getString("id_user", null);
    }

    static boolean channelOpen(String idUser) {
        try {
            return Backend.get().pushChannelOpen(idUser);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, the clock moving with real time, until the condition holds (30 s at most). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Gives false after 30 s instead of throwing; callers that need the condition throw
        // themselves.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // The looper clock moves 50 ms for each 50 ms of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The showing dialog of the test's phone with this message, or null. */
    private static Dialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog no longer showing gives no message and is passed over.
            TextView message = dialog.isShowing() ? dialog.findViewById(R.id.content_text) : null;
            Context owner = dialog.getContext();
            // Unwrapped until the context is this phone's activity or wraps nothing more.
            while (owner instanceof ContextWrapper && owner != phone)
                owner = ((ContextWrapper) owner).getBaseContext();
            if (owner == phone && message != null && message.getText().toString().equals(text))
                return dialog;
        }
        return null;
    }

    /** Waits for a dialog with this message. */
    static boolean assertDialog(String text) throws InterruptedException {
        if (!until(() -> dialog(text) != null))
            throw new AssertionError("no dialog \"" + text + "\"");
        return true;
    }

    static void tapDialog(String text, int buttonId) throws InterruptedException {
        assertDialog(text);
        // Looked up again: assertDialog only reports that such a dialog exists.
        dialog(text).findViewById(buttonId).performClick();
    }

    /** The other phone, signed in with its own device id. */
    static class Peer {

        final String idUser, idRoom, bearer;
        /**
         * Pushes are kept across calls, so one fetched while waiting for another type is still
         * found later.
         */
        private final List<JSONObject> pushes = new ArrayList<>();

        Peer(String telId) throws Exception {
            Backend.get();
            // No bearer before sign-in; tel_nom is the device id, the name the viewer shows for
            // this phone.
            JSONObject login = as("", "users/login", "tel_id", telId, "tel_nom", telId);
            idUser = login.getString("id_user");
            idRoom = login.getString("id_room");
            bearer = login.getString("bearer");
        }

        JSONObject call(String route, String... keyValues) throws Exception {
            return as(bearer, route, keyValues);
        }

        /** Waits for a push of this type, handed over by users/sync_notifs. */
        JSONObject push(String type) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                JSONArray notifs = call("users/sync_notifs").getJSONArray("notifs");
                for (int j = 0; j < notifs.length(); j++)
                    pushes.add(notifs.getJSONObject(j));
                for (JSONObject push : pushes)
                    if (push.getString("type").equals(type))
                        return push;
                // One idle of the main looper, so the app's phone keeps running while the peer
                // waits.
                until(() -> true);
                Thread.sleep(200);
            }
            throw new AssertionError("no push " + type);
        }

        /** A form POST (a GET for sync_notifs) with a bearer, as the app sends them. */
        static JSONObject as(String bearer, String route, String... keyValues) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2)
                form.append(i > 0 ? "&" : "").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(Router.BASE_URL + route).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // sync_notifs gets no body and so goes as a GET; writing a body turns every other call
            // into a POST.
            if (!route.equals("users/sync_notifs")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error bodies are parsed too, so a refused call returns its JSON.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
