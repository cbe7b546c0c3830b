/*
 * Follows the app from a first start to later starts. The first test checks the splash, the stored
 * push token, the six-character room id shown on screen, and that the splash's delayed checks do
 * not replace a screen opened afterwards. The second shows that the screen a start opens depends
 * on whether DatabaseClients holds a client. The third shows that a login answered no leaves the
 * stored bearer untouched and skips the callback.
 */
package com.belvidex.session;

import android.view.View;
import android.widget.TextView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.PresentationFragment;
import com.belvidex.controller.TchatFragment;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.User;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.databases.DatabaseCreation;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import static com.belvidex.session.Phones.assertDialog;
import static com.belvidex.session.Phones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: first start and sign-in, later starts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void firstStartRegistersTheTokenSignsInAndShowsTheId() throws Exception {
        // Phones.start is used here instead of signedIn so that the splash is still on screen for
        // the checks that follow.
        ActivityController<MainActivity> controller = Phones.start("signin-first");
        MainActivity activity = controller.get();
        SessionManager session = SessionManager.getSession(activity);

        // The database is created and the splash shows the app's name and the loading indicator.
        assertTrue(activity.getDatabasePath(DatabaseCreation.DATABASE_NAME).exists());
        assertTrue(activity.getCurrentFragment() instanceof PresentationFragment);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.appname)).getText().toString());
        // The loading indicator may appear later, so the test polls for it rather than checking
        // once.
        assertTrue(until(() -> activity.findViewById(R.id.av).getVisibility() == View.VISIBLE));

        // Reaching the camera list marks the end of sign-in.
        assertTrue(until(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.getString("fcm_token", null));
        // With a default of "", a missing room id gives length 0 and fails the next check.
        String room = session.getString("room_id", "");
        assertEquals(6, room.length());
        // The id line may be filled in after the list appears; it must end with a space followed
        // by the room id.
        assertTrue(until(() -> ((TextView) activity.findViewById(R.id.yourid)).getText().toString().endsWith(" " + room)));
        // The splash's later token checks do nothing more: a screen opened now stays.
        activity.envoiChatHelp();
        // The test busy-waits about eight seconds of wall time so that any delayed token check
        // left by the splash gets a chance to run before the screen is checked again.
        long end = System.currentTimeMillis() + 8000;
        assertTrue(until(() -> System.currentTimeMillis() > end));
        assertTrue(activity.getCurrentFragment() instanceof TchatFragment);
        // The server knows the device by its id: signing in again gives the same user.
        assertEquals(room, new Phones.Peer("signin-first").idRoom);
        controller.pause().stop().destroy();
    }

    @Test
    public void laterStartsOpenTheCamerasOrWithClientsTheRecordingScreen() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("signin-later");
        assertTrue(controller.get().getCurrentFragment() instanceof ListDeviceCamFragment);
        // The first run is destroyed before the client row is written, so the next start reads it
        // fresh from the database.
        controller.pause().stop().destroy();

        HashMap<String, String> client = new HashMap<>();
        client.put("id_user", "999");
        client.put("id_room", "zzzzzz");
        // A made-up client row is written straight into DatabaseClients through the old activity's
        // context; the database outlives the activity.
        new DatabaseClients(controller.get()).insertEntry(client);
        // This relaunches under the same phone name, so the existing session is reused.
        ActivityController<MainActivity> again = Start.launch("signin-later");
        assertTrue(until(() -> again.get().getCurrentFragment() instanceof WhileRecordingCameraFragment));
        again.pause().stop().destroy();
    }

    @Test
    public void aLoginAnsweredNoShowsTheErrorAndKeepsTheSession() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("signin-no");
        MainActivity activity = controller.get();
        // The bearer is saved first so the test can show that a failed login leaves it unchanged.
        String bearer = SessionManager.getSession(activity).getString("accesstoken", null);
        // A one-element array lets the lambda record whether the callback ran.
        boolean[] ran = {false};

        // The stand-in has no sign-in provider, so it answers NO.
        User.loginFb(activity, () -> ran[0] = true);

        assertDialog(activity.getString(R.string.errorclassic));
        assertFalse(ran[0]);
        assertEquals(bearer, SessionManager.getSession(activity).getString("accesstoken", null));
        controller.pause().stop().destroy();
    }
}
