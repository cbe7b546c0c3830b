/*
 * Robolectric tests cover invitations between two phones: the app under test, started through
 * Phones, and a Phones.Peer that plays the other phone over the backend's HTTP routes. The first
 * test has the viewer invite an unknown room, its own room and a real camera's room, checking the
 * dialog each one gives and the push the camera gets, then repeats the lookup on the invite
 * screen. The second has the camera refuse one invitation and accept another, checking the clients
 * stored and the pushes sent back. The third has two cameras answer the viewer's invitation, one
 * accepting and one refusing, and checks the viewer's dialogs and stored camera.
 */
package com.belvidex.session;

import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.InviteClientFragment;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.requete.Router;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static com.belvidex.session.Phones.channelOpen;
import static com.belvidex.session.Phones.assertDialog;
import static com.belvidex.session.Phones.idUser;
import static com.belvidex.session.Phones.tapDialog;
import static com.belvidex.session.Phones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4 and 5: a viewer invites a camera, the camera answers, the answer reaches the viewer. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /**
     * Opens the invite dialog, types the room id and presses the positive action; the server's
     * answer appears as a dialog that assertDialog waits for.
     */
    private static void invite(MainActivity activity, String idRoom) {
        activity.findViewById(R.id.invite_friend).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(idRoom);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theViewerInvitesACameraByItsId() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("inv-viewer");
        MainActivity activity = controller.get();
        Phones.Peer camera = new Phones.Peer("inv-camera");
        // The session's room_id is the viewer's own room, used for the self-invite case and
        // expected as id_room_cible in the push.
        String myRoom = SessionManager.getSession(activity).getString("room_id", null);

        invite(activity, "nobody");
        assertDialog(activity.getString(R.string.nomatchfound));
        invite(activity, myRoom);
        assertDialog(activity.getString(R.string.thisyourid));
        invite(activity, camera.idRoom);
        assertDialog(activity.getString(R.string.invitationsent));

        // Polls the camera's users/sync_notifs for up to 30 s until a push of this type is there.
        JSONObject push = camera.push("new-invitation");
        assertEquals(idUser(activity), push.getString("id_user_cible"));
        assertEquals(myRoom, push.getString("id_room_cible"));

        // The invite screen: an unknown id gives no match, a known one goes back to the cameras.
        activity.envoiInviteClient();
        // until gives false after 30 s, so assertTrue turns a timeout into a failure.
        assertTrue(until(() -> activity.getCurrentFragment() instanceof InviteClientFragment));
        ((EditText) activity.findViewById(R.id.identifiant)).setText("nobody");
        activity.findViewById(R.id.buttonValidate).performClick();
        assertDialog(activity.getString(R.string.nomatchfound));
        ((EditText) activity.findViewById(R.id.identifiant)).setText(camera.idRoom);
        activity.findViewById(R.id.buttonValidate).performClick();
        assertTrue(until(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment));
        // Closing the activity keeps it from showing dialogs in the tests after this one.
        controller.pause().stop().destroy();
    }

    @Test
    public void theCameraRefusesOrAcceptsAnInvitation() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("inv-cam");
        MainActivity activity = controller.get();
        String me = idUser(activity), myRoom = SessionManager.getSession(activity).getString("room_id", null);
        // Waits until the backend reports the camera's push channel open, so the invitations below
        // reach the app directly.
        assertTrue(until(() -> channelOpen(me)));
        Phones.Peer refused = new Phones.Peer("inv-refused"), accepted = new Phones.Peer("inv-accepted");

        // The peer invites the camera's room with its own bearer; the camera's dialog text is
        // newinvitationfrom, the peer's room and a question mark.
        refused.call("rooms/invitation", "id_room", myRoom);
        tapDialog(activity.getString(R.string.newinvitationfrom) + " " + refused.idRoom + "?", R.id.cancel_button);
        // Cancelling sends refuse-invitation to the inviter, naming the camera.
        assertEquals(me, refused.push("refuse-invitation").getString("id_user_cible"));

        accepted.call("rooms/invitation", "id_room", myRoom);
        tapDialog(activity.getString(R.string.newinvitationfrom) + " " + accepted.idRoom + "?", R.id.confirm_button);
        // Accepting moves the camera to the recording screen and stores the inviter as a client;
        // the refused peer gets no row.
        assertTrue(until(() -> activity.getCurrentFragment() instanceof WhileRecordingCameraFragment));
        assertEquals(1, new DatabaseClients(activity).numberOfRows("id_user", accepted.idUser));
        assertEquals(0, new DatabaseClients(activity).numberOfRows("id_user", refused.idUser));
        JSONObject push = accepted.push("accepted-invitation");
        assertEquals(me, push.getString("id_user_cible"));
        assertEquals(myRoom, push.getString("id_room_cible"));
        // nom_cible is the tel_nom stored by signedIn from Build.MODEL, which Robolectric reports
        // as robolectric.
        assertEquals("robolectric", push.getString("nom_cible"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theAnswerReachesTheViewer() throws Exception {
        ActivityController<MainActivity> controller = Phones.signedIn("ans-viewer");
        MainActivity activity = controller.get();
        String me = idUser(activity);
        assertTrue(until(() -> channelOpen(me)));
        Phones.Peer accepting = new Phones.Peer("ans-accepting"), refusing = new Phones.Peer("ans-refusing");
        for (Phones.Peer camera : new Phones.Peer[]{accepting, refusing}) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id_room", camera.idRoom);
            // Each invitation goes through the app's own Router request with an empty callback;
            // waiting for new-invitation on the camera makes sure it arrived before the camera
            // answers.
            Router.sendInvitation.execute(activity, params, json -> { });
            camera.push("new-invitation");
        }

        // The viewer's dialog for an acceptance ends with the camera's room and "!".
        assertEquals("OK", accepting.call("rooms/invitation/accept", "id_user_cible", me).getString("answer"));
        tapDialog(activity.getString(R.string.accepted_invitation) + " " + accepting.idRoom + "!", R.id.confirm_button);
        // Confirming stores the camera, and the cameras list shows the name the peer signed in
        // with.
        assertEquals(1, new DatabaseDeviceCams(activity).numberOfRows("id_user", accepting.idUser));
        assertTrue(until(() -> activity.findViewById(R.id.nomTel) != null
                && ((TextView) activity.findViewById(R.id.nomTel)).getText().toString().equals("ans-accepting")));

        // The refusing camera answers through users/webrtc/offer/refuse, and the viewer is shown
        // the refuse_invitation dialog.
        assertEquals("OK", refusing.call("users/webrtc/offer/refuse", "id_user_cible", me).getString("answer"));
        tapDialog(activity.getString(R.string.refuse_invitation), R.id.confirm_button);
        controller.pause().stop().destroy();
    }
}
