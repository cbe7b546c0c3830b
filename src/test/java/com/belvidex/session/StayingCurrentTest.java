/*
 * Checks how the app catches up with the server when something interrupts it. The cases are pushes
 * sent while it was stopped, a bearer the server has dropped, routes freed after an error answer,
 * a raised minimum version, a network change and a server outage. invitationArrives shows the push
 * channel working end to end: a new peer invites and the dialog must appear. Two tests change
 * shared static state, the server's minimum version and Router's warning flag, and the server is
 * stopped once. The minimum version and the server are put back in finally blocks so later tests
 * start clean.
 */
package com.belvidex.session;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.volley.NetworkDispatcher;

import com.belvidex.Backend;
import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.fcm.NetworkChangeReceiver;
import com.belvidex.model.requete.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;

import backend.BackendServer;

import static com.belvidex.session.Phones.channelOpen;
import static com.belvidex.session.Phones.assertDialog;
import static com.belvidex.session.Phones.idUser;
import static com.belvidex.session.Phones.tapDialog;
import static com.belvidex.session.Phones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: pushes missed while stopped, relog on "Login needed", the minimum version, the push
 * channel after a network change or a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class StayingCurrentTest {

    /** Another phone invites this one; true when its invitation dialog shows. */
    private static boolean invitationArrives(MainActivity activity, String viewer) throws Exception {
        // Each call makes a new peer under the given name, and that peer's own room id is part of
        // the expected text.
        Phones.Peer peer = new Phones.Peer(viewer);
        peer.call("rooms/invitation", "id_room", SessionManager.getSession(activity).getString("room_id", null));
        // The result of assertDialog is returned so callers can assert on it.
        return assertDialog(activity.getString(R.string.newinvitationfrom) + " " + peer.idRoom + "?");
    }

    @Test
    public void pushesSentWhileStoppedArriveOnResume() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("sync-phone");
        String me = idUser(controller.get());
        assertTrue(until(() -> channelOpen(me)));
        // Pausing and stopping the activity closes its push channel; the test waits until the
        // server also sees it closed.
        controller.pause().stop();
        assertTrue(until(() -> !channelOpen(me)));

        Phones.Peer viewer = new Phones.Peer("sync-viewer");
        // The invitation is sent while nothing is listening, so the app has to pick it up later.
        viewer.call("rooms/invitation", "id_room", SessionManager.getSession(controller.get()).getString("room_id", null));
        // Only the restart and resume can bring the missed invitation in, and its dialog must then
        // appear.
        controller.restart().resume();

        assertDialog(controller.get().getString(R.string.newinvitationfrom) + " " + viewer.idRoom + "?");
        controller.pause().stop().destroy();
    }

    @Test
    public void aBearerTheServerNoLongerKnowsLeadsToARelogAndARetry() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("relog-phone");
        MainActivity activity = controller.get();
        String bearer = SessionManager.getSession(activity).getString("accesstoken", null);
        // The device signs in elsewhere: the server forgets the app's bearer.
        new Phones.Peer("relog-phone");
        Phones.Peer viewer = new Phones.Peer("relog-viewer");

        // The invitation is answered "Login needed": the app signs in again and sends it again.
        HashMap<String, Object> input = new HashMap<>();
        input.put("id_room", viewer.idRoom);
        // The answer is ignored; the evidence is the push the viewer receives once the relog and
        // retry have gone through.
        Router.sendInvitation.execute(activity, input, json -> { });

        // The viewer's new-invitation push names the app's room, which shows the retried request
        // reached the server.
        assertEquals(SessionManager.getSession(activity).getString("room_id", null),
                viewer.push("new-invitation").getString("id_room_cible"));
        // The relog stored a fresh bearer in place of the one the server dropped.
        assertNotEquals(bearer, SessionManager.getSession(activity).getString("accesstoken", null));
        controller.pause().stop().destroy();
    }

    @Test
    public void anErrorAnswerFreesItsRouteAndRequestsOnTheCallersThreadLeaveNoThreads() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("free-phone");
        MainActivity activity = controller.get();
        // Signing the same device in again makes the server answer the app's next call with Login
        // needed.
        new Phones.Peer("free-phone");
        String[] answer = {null};
        // The callback records the answer's msg; optString gives "" rather than null when msg is
        // absent, so null here only means no answer has come yet.
        Router.updateLanguage.execute(activity, new HashMap<>(), json -> answer[0] = json.optString("msg"));
        assertTrue(until(() -> answer[0] != null));
        // The route answered "Login needed" is free at once for its next call.
        long start = System.currentTimeMillis();
        Router.updateLanguage.execute(activity, new HashMap<>(), json -> { });
        // Only the execute call itself is timed, and it must return within four seconds right
        // after the error answer.
        assertTrue(System.currentTimeMillis() - start < 4000);

        // The live Volley dispatcher threads are counted before the synchronous calls.
        long before = dispatchers();
        // Three synchronous calls are made from a plain thread, using the application context
        // rather than the activity.
        Thread caller = new Thread(() -> {
            for (int i = 0; i < 3; i++)
                Router.minversion.executeSameThread(activity.getApplicationContext(), new HashMap<>(), json -> { });
        });
        caller.start();
        assertTrue(until(() -> !caller.isAlive()));
        // After the calling thread ends, the number of dispatcher threads must not be above the
        // count taken before.
        assertTrue(until(() -> dispatchers() <= before));
        controller.pause().stop().destroy();
    }

    private static long dispatchers() {
        // Counts live threads that are Volley NetworkDispatcher instances, the threads that carry
        // out queued requests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aMinVersionAboveTheAppsShowsTheUpgradeDialog() throws Exception {
        // The server now demands one version above the app's, which should make the app show the
        // upgrade dialog.
        Backend.get().setMinVersion(Config.VERSION + 1);
        try {
            ActivityController<MainActivity> controller = Phones.signedIn("upgrade-phone");
            assertDialog(controller.get().getString(R.string.shouldupgrade));
            controller.pause().stop().destroy();
        } finally {
            // Version 1 is restored even if the test fails, so later tests start without an
            // upgrade demand.
            Backend.get().setMinVersion(1);
        }
    }

    @Test
    public void aNetworkChangeReopensThePushChannel() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("net-phone");
        MainActivity activity = controller.get();
        String me = idUser(activity);
        assertTrue(until(() -> channelOpen(me)));
        // The connection dies silently: the app would wait on it for ever.
        Backend.get().losePushChannels();

        // A connectivity broadcast reaches the app's NetworkChangeReceiver, which has to reopen
        // the channel.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(until(() -> channelOpen(me)));
        assertTrue(invitationArrives(activity, "net-viewer"));
        controller.pause().stop().destroy();
        // Destroyed, the activity no longer hears network changes.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().noneMatch(receiver -> receiver instanceof NetworkChangeReceiver));
    }

    @Test
    public void aLostConnectionWarnsAndThePushChannelComesBack() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("lost-phone");
        MainActivity activity = controller.get();
        String me = idUser(activity);
        assertTrue(until(() -> channelOpen(me)));
        // The warning shows once until it is dismissed; a phone of an earlier test may have left it up.
        Field warning = Router.class.getDeclaredField("shouldDisplayInternetWarning");
        warning.setAccessible(true);
        warning.set(null, true);
        BackendServer backend = Backend.get();
        // With the server stopped, the next request cannot get an answer.
        backend.stop();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id_room", "nobody");
            // The callback must not run for a request that got no answer; if it does, it fails the
            // test.
            Router.sendInvitation.execute(activity, params, json -> { throw new AssertionError("no answer expected"); });
            // Confirming the warning dismisses it.
            tapDialog(activity.getString(R.string.connexionproblemetryagain), R.id.confirm_button);
        } finally {
            // The server is restarted even if the warning never shows, so later tests have a
            // server to talk to.
            backend.start();
        }
        // Once the server is back, the app reopens its push channel without any help from the
        // test.
        assertTrue(until(() -> channelOpen(me)));
        assertTrue(invitationArrives(activity, "lost-viewer"));
        controller.pause().stop().destroy();
    }
}
