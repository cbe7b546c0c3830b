/*
 * Opens screens that only a public activity call reaches and checks that their views are shown.
 * Login with a cleared token ends on the cameras screen with a new one. Select mode hides the
 * action bar, the principal screen shows the session's room id and leads to the invite screen, and
 * the tab and chat room screens show their views. Each screen is awaited with viewer.shows before
 * its views are checked.
 */
package com.belvidex.controller;

import android.view.View;
import android.widget.TextView;

import com.belvidex.R;
import com.belvidex.model.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: the screens only a public call opens, each showing its views.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * isShown is false for a view that is detached or has a hidden parent, so this checks that the
     * view is on screen, not only that it is in the layout.
     */
    private static boolean shown(Viewer viewer, int id) {
        View view = viewer.activity.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void loginModePrincipalTabAndChatRoomScreensOpenAndShowTheirViews() throws Exception {
        Viewer viewer = new Viewer("screens-viewer");

        viewer.activity.envoiLogin();
        viewer.shows(LoginFragment.class);
        // With the token cleared, the non-empty token checked after login must come from this
        // login.
        SessionManager.getSession(viewer.activity).setString("accesstoken", "");
        viewer.click(R.id.buttonLogin);
        viewer.shows(ListDeviceCamFragment.class);
        assertFalse(SessionManager.getSession(viewer.activity).getString("accesstoken", "").isEmpty());

        viewer.activity.envoiSelectMode();
        viewer.shows(SelectModeFragment.class);
        assertTrue(shown(viewer, R.id.mode_visionneuse) && shown(viewer, R.id.mode_camera));
        assertFalse(viewer.activity.getSupportActionBar().isShowing());

        viewer.activity.showDynamicFragment(new PrincipalFragment(), true);
        viewer.shows(PrincipalFragment.class);
        String idRoom = SessionManager.getSession(viewer.activity).getString("room_id", null);
        // The text ends in a space followed by the room_id stored in the session.
        assertTrue(((TextView) viewer.activity.findViewById(R.id.yourid)).getText().toString().endsWith(" " + idRoom));
        viewer.click(R.id.invite_friend);
        viewer.shows(InviteClientFragment.class);

        viewer.activity.showDynamicFragment(new TabFragment(), true);
        viewer.shows(TabFragment.class);
        assertTrue(shown(viewer, R.id.appname) && shown(viewer, R.id.av));

        TchatRoomFragment rooms = new TchatRoomFragment();
        viewer.activity.showDynamicFragment(rooms, true);
        viewer.shows(TchatRoomFragment.class);
        // The hint is set by hand after the fragment is shown, before its views are checked.
        rooms.setUserVisibleHint(true);
        assertTrue(shown(viewer, R.id.recyclerView));
        // The "nomessage" view is shown exactly when the room list's adapter is empty.
        assertEquals(rooms.mRecyclerView.getAdapter().getItemCount() == 0, shown(viewer, R.id.nomessage));
    }
}
