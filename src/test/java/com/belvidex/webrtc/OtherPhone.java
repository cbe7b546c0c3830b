/*
 * Drives the far phone in tests against the app and a local backend: a second user logs in over
 * HTTP with its own bearer token, and its end of the peer link is built from the app's own classes
 * through reflection. cameraOf and viewerOf launch the app, make the invitation between the two
 * users and confirm the dialog that shows. Then answer or offer runs relay, which polls this
 * user's pushes and feeds offers, answers and candidates into pc until its channel is open.
 * Callbacks of this end go through recorder into events and webrtc, which tests read. idle and
 * until advance Robolectric's main looper while real time passes, so network threads and the
 * looper both progress.
 */
package com.belvidex.webrtc;

import android.app.Dialog;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.model.SessionManager;
import com.belvidex.model.clients.Client;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.api.CandidateHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone at the other end of the app's camera link: its user calls the backend's routes over
 * HTTP, and its end of the link is the app's own classes built here (a Client when it plays the
 * camera, a DeviceCam when it plays the viewer). The app and this phone share one session, so the
 * messages the app's classes would sign with this phone's user id are relayed here instead.
 */
class OtherPhone {

    /**
     * Filled by the login in the constructor: the token that call sends as Bearer, this user's id
     * and this user's room id.
     */
    String bearer, idUser, idRoom;
    /**
     * The app's activity, set by launch; a test that starts the app again replaces it.
     */
    MainActivity app;
    /**
     * The app's user id, read from its session after login; every signalling message this end
     * sends names it as id_user_cible.
     */
    String appUser;
    /**
     * This end's link: null until offer builds it or relay meets an offer push, and relay loops
     * until it is connected.
     */
    PeerConnectionDataChannel pc;
    /**
     * The local description sent by offer; relay reads its mid and its candidate lines once the
     * answer arrives.
     */
    private String offer;
    /** What this end's callbacks were told ("method arguments..."), and the web-rtc messages. */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each map passed to onWebRTCMessage, in order. Copy-on-write lists let tests stream or index
     * them while entries are added.
     */
    final List<HashMap<String, String>> webrtc = new CopyOnWriteArrayList<>();

    /** Only to record what callbacks are told. */
    OtherPhone() {
    }

    /**
     * Logs in a user named by telId through users/login; a failed call or a missing key in the
     * reply fails construction.
     */
    OtherPhone(String telId) throws Exception {
        JSONObject login = call("users/login", "tel_id", telId);
        bearer = login.getString("bearer");
        idUser = login.getString("id_user");
        idRoom = login.getString("id_room");
    }

    /** Starts the app as a viewer that invited this camera, which accepted. */
    static OtherPhone cameraOf(String viewer) throws Exception {
        // The camera user is named after the app's phone, e.g. viewer-row becomes
        // viewer-row-camera, so each test gets its own pair.
        OtherPhone camera = new OtherPhone(viewer + "-camera");
        camera.launch(viewer);
        // The app's user invites this user into this user's room, with the app's own access token;
        // this user accepts by naming the app's user, then the confirm button of the dialog that
        // shows is clicked.
        camera.appCall("rooms/invitation", "id_room", camera.idRoom);
        camera.call("rooms/invitation/accept", "id_user_cible", camera.appUser);
        camera.confirmDialog();
        return camera;
    }

    /** Starts the app as a camera that accepted this viewer's invitation. */
    static OtherPhone viewerOf(String camera) throws Exception {
        // The viewer user is named after the app's phone with a -viewer suffix.
        OtherPhone viewer = new OtherPhone(camera + "-viewer");
        viewer.launch(camera);
        // This user invites into the room the app keeps in its session; after the app confirms,
        // the method waits up to 10 s for at least one push to reach this user.
        viewer.call("rooms/invitation", "id_room", SessionManager.getSession(viewer.app).getString("room_id", null));
        viewer.confirmDialog();
        until(() -> viewer.notifs().length() > 0, 10);
        return viewer;
    }

    /**
     * Starts the app under the given phone name and waits up to 20 s for its session to read
     * is_logged.
     */
    private void launch(String phone) throws Exception {
        app = Start.launch(phone).get();
        until(() -> SessionManager.getSession(app).getBoolean("is_logged", false), 20);
        appUser = SessionManager.getSession(app).getString("id_user", null);
        // The push channel opens within 3 s of the login.
        idle(3.5);
    }

    /**
     * Waits up to 10 s for a showing dialog, clicks its confirm button, then runs the looper half
     * a second so the click's work proceeds.
     */
    private void confirmDialog() throws Exception {
        until(() -> dialog() != null, 10);
        dialog().findViewById(R.id.confirm_button).performClick();
        idle(0.5);
    }

    /** The dialog that shows. */
    static Dialog dialog() {
        // The latest dialog, or null when none was made or it no longer shows, so a dismissed
        // dialog never counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Plays the camera's end: answers the app's offer, with the candidates both ways. */
    void answer() throws Exception {
        // Client's Cursor constructor is opened by reflection; its one row gives the app's user as
        // id_user, an empty date and room, and every detect flag set to 1.
        Constructor<Client> constructor = Client.class.getDeclaredConstructor(android.database.Cursor.class);
        constructor.setAccessible(true);
        MatrixCursor row = new MatrixCursor(new String[]{"id_user", "date", "id_room", "detect_motion", "detect_fire",
                "detect_sound", "detect_flood", "detect_crying", "detect_phone", "detect_animals", "detect_engines", "detect_human",
                "detect_snake", "detect_spyder", "detect_rat", "detect_cockroach", "detect_fight", "detect_fall", "detect_tornado"});
        row.addRow(new Object[]{appUser, "", "", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1"});
        // The cursor must stand on its row before the constructor reads it.
        row.moveToFirst();
        Client client = constructor.newInstance(row);
        // Client's callbacks are recorded, and relay then drives signalling with this client as
        // this end.
        client.setCallback(recorder(Client.Callback.class));
        relay(client);
        // Done once the app's first camera row reports its link as up; Boolean.TRUE.equals also
        // treats a null flag as not yet.
        until(() -> Boolean.TRUE.equals(DeviceCams.listDeviceCams.get(0).isPeerConnectionOK), 10);
    }

    /** Plays the viewer's end: offers to the app's camera, with the candidates both ways. */
    void offer() throws Exception {
        // DeviceCam's no-argument constructor is opened by reflection; only idUser and the
        // callback are then set.
        Constructor<DeviceCam> constructor = DeviceCam.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DeviceCam deviceCam = constructor.newInstance();
        deviceCam.idUser = appUser;
        deviceCam.setCallback(recorder(DeviceCam.Callback.class));
        // The current time in milliseconds becomes the link's identifiant, which goes with the
        // offer and each candidate sent.
        pc = new PeerConnectionDataChannel(app, deviceCam, appUser, deviceCam, System.currentTimeMillis());
        pc.createOffer();
        // gathered waits until the local description holds a candidate, so the offer carries
        // candidates inline.
        offer = gathered();
        call("users/webrtc/offer", "sdp", offer, "identifiant", String.valueOf(pc.identifiant), "id_user_cible", appUser);
        relay(deviceCam);
    }

    /** Hands the app's signalling pushes to this end until its channel is open. */
    private void relay(Object end) throws Exception {
        // 30 s of real time in all; each pass reads pushes, handles them, then runs the looper 0.2
        // s.
        long deadline = System.currentTimeMillis() + 30000;
        while (pc == null || !pc.isConnected()) {
            assertTrue("link not open", System.currentTimeMillis() < deadline);
            JSONArray pushes = notifs();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject push = pushes.getJSONObject(i);
                if ("offer".equals(push.optString("web-rtc"))) {
                    // An offer from the app: this end must then be the Client passed by answer.
                    // The link takes the push's identifiant, the offer becomes its remote
                    // description, and the gathered answer is posted back with that identifiant.
                    pc = new PeerConnectionDataChannel(app, (Client) end, appUser, (Client) end, push.getLong("identifiant"));
                    pc.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, push.getString("sdp")));
                    call("users/webrtc/answer", "sdp", gathered(), "identifiant", push.getString("identifiant"), "id_user_cible", appUser);
                } else if ("answer".equals(push.optString("web-rtc"))) {
                    // An answer to this end's offer; only the offer path has set pc and offer
                    // before this.
                    pc.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, push.getString("sdp")));
                    // Then this end's candidates, as the viewer's link sends them once answered.
                    Matcher mid = Pattern.compile("a=mid:(\\S+)").matcher(offer);
                    // find() must run before group(1): the offer's first a=mid value is sent as
                    // every candidate's id, with label 0.
                    mid.find();
                    // SDP lines end in CRLF; each a=candidate line is sent without its leading a=,
                    // so a=candidate:1 1 udp ... goes as candidate:1 1 udp ...
                    for (String line : offer.split("\r\n"))
                        if (line.startsWith("a=candidate"))
                            call("users/webrtc/icecandidate/new", "label", "0", "id", mid.group(1), "candidate", line.substring(2),
                                    "identifiant", String.valueOf(pc.identifiant), "id_user_cible", appUser);
                } else if ("candidate".equals(push.optString("web-rtc"))) {
                    // The three keys id, label and candidate are copied into the map
                    // CandidateHelper converts; a push missing one makes getString throw and fails
                    // the test.
                    HashMap<String, String> candidate = new HashMap<>();
                    for (String key : new String[]{"id", "label", "candidate"})
                        candidate.put(key, push.getString(key));
                    pc.addRemoteIceCandidate(CandidateHelper.toJavaCandidate(candidate));
                }
            }
            idle(0.2);
        }
        // Half a second more once connected, so work queued when the channel opened runs.
        idle(0.5);
    }

    /** This end's description once it holds a candidate. */
    private String gathered() throws Exception {
        // The PeerConnection is read from the link's private peerConnection field.
        Field field = PeerConnectionDataChannel.class.getDeclaredField("peerConnection");
        field.setAccessible(true);
        // Waits up to 10 s for the field to be set and its local description to contain at least
        // one a=candidate line.
        until(() -> field.get(pc) != null && ((PeerConnection) field.get(pc)).getLocalDescription() != null
                && ((PeerConnection) field.get(pc)).getLocalDescription().description.contains("a=candidate"), 10);
        return ((PeerConnection) field.get(pc)).getLocalDescription().description;
    }

    /**
     * Proxies a callback interface: Object's own methods such as equals and toString run on this
     * OtherPhone, and any other call is logged as its name then each argument after a space, e.g.
     * onAlertReceived followed by its arguments, and returns null.
     */
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            // onWebRTCMessage maps are kept whole as well as logged, so a test can parse them
            // again.
            if (method.getName().equals("onWebRTCMessage"))
                webrtc.add((HashMap<String, String>) args[0]);
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args)
                event.append(' ').append(arg);
            events.add(event.toString());
            return null;
        }));
    }

    /**
     * An exact match against a logged event, arguments included.
     */
    boolean told(String event) {
        return events.contains(event);
    }

    /**
     * This user's pending pushes, from the notifs array of users/sync_notifs.
     */
    JSONArray notifs() throws Exception {
        return call("users/sync_notifs").getJSONArray("notifs");
    }

    JSONObject call(String route, String... pairs) throws Exception {
        return request(route, bearer, pairs);
    }

    /**
     * Calls as the app's user with its session's access token, or an empty token when the session
     * has none.
     */
    private JSONObject appCall(String route, String... pairs) throws Exception {
        return request(route, SessionManager.getSession(app).getString("accesstoken", ""), pairs);
    }

    /**
     * Pairs alternate name and value and must be even in number; only values are URL-encoded, so
     * (tel_id, a b) posts tel_id=a+b. With no pairs no body is written and the request stays a
     * GET. A status of 400 or more reads the error stream, so the backend's JSON reply comes back
     * instead of an exception.
     */
    private static JSONObject request(String route, String token, String... pairs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.get().port() + "/" + route).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (pairs.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2)
                body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper for the given seconds of real time. */
    static void idle(double seconds) throws InterruptedException {
        // Each step idles the looper 20 ms of its clock and sleeps 20 ms of real time; the do loop
        // runs at least once, even for 0 s.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Checks condition, running the looper 0.1 s between checks, and fails with timed out once the
     * seconds of real time have passed; a condition already true returns without idling.
     */
    static void until(Callable<Boolean> condition, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(0.1);
        }
    }

    /** The colour a view shows at its middle. */
    static int middle(View view) {
        // Draws the view into an ARGB bitmap of its own size and reads the centre pixel, e.g.
        // (160, 120) for 320 by 240; a view of zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
