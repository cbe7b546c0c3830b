/*
 * Drives the help chat of a launched app under Robolectric against the Backend test server,
 * checking both the screen and the rows of the local help table. Each test opens the chat from the
 * cameras screen, types into the fragment's editText and clicks its sendButton. Support answers
 * are pushed through Backend.sendChat. Sending, pushes and dialogs run asynchronously, so each
 * check goes through waitFor, which idles the main looper between polls. The help table is read
 * directly through the static DatabaseParent.db.
 */
package com.belvidex.chat;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Backend;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.Start;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.TchatFragment;
import com.belvidex.model.SessionManager;
import com.belvidex.model.databases.DatabaseParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpChatTest {

    @Test
    public void sentMessageAndSupportAnswersReachTheChat() throws Exception {
        // Each test passes a phone string the other test does not use to Start.launch.
        MainActivity activity = openHelpChat("chat-phone-1");
        TchatFragment chat = (TchatFragment) activity.getCurrentFragment();
        assertTrue(shown(activity.getWindow().getDecorView(), activity.getString(R.string.helppresentation)));

        chat.editText.setText("Hello support");
        chat.sendButton.performClick();
        // The row's is_sent turns "1" only once the send has been handled, so this is awaited
        // before the sent label is looked for.
        waitFor(() -> "1".equals(column("Hello support", "is_sent")));
        waitFor(() -> shown(activity.getWindow().getDecorView(), activity.getString(R.string.envoye)));
        // The server's date, "yyyy-MM-dd HH:mm:ss" in UTC.
        assertTrue(column("Hello support", "date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Support answers arrive over the push channel and refresh the open chat; 25 of them fill
        // more than the first page of 20, and scrolling to the oldest shown loads the next page.
        String idUser = SessionManager.getSession(activity).getString("id_user", null);
        // The answers go to this session's id_user, so they reach this chat.
        for (int i = 1; i <= 25; i++) {
            Backend.get().sendChat(idUser, "Answer " + i);
        }
        waitFor(() -> shown(activity.getWindow().getDecorView(), "Answer 25"));
        // After "Answer 25" is shown the adapter still holds only 20 rows, the first page.
        assertEquals(20, chat.recyclerViewMessage.getAdapter().getItemCount());
        waitFor(() -> {
            // The scroll is only started while the list is idle, so each 50 ms poll does not
            // restart a scroll already running; position 19 is the last of the 20 loaded rows, and
            // the wait ends once more than 20 are loaded.
            if (chat.recyclerViewMessage.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) chat.recyclerViewMessage.smoothScrollToPosition(19);
            return chat.recyclerViewMessage.getAdapter().getItemCount() > 20;
        });

        // On another screen, a support answer is stored and offered; accepting opens the chat.
        activity.onBackPressed();
        // Back leaves the chat for the cameras list, where a new answer must come as a dialog
        // instead.
        waitFor(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment);
        Backend.get().sendChat(idUser, "Still there?");
        waitFor(() -> dialogButton(activity.getString(R.string.voir)) != null);
        dialogButton(activity.getString(R.string.voir)).performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof TchatFragment
                && shown(activity.getWindow().getDecorView(), "Still there?"));
    }

    @Test
    public void failedAndRefusedMessagesStayUnsentUntilResent() throws Exception {
        MainActivity activity = openHelpChat("chat-phone-2");
        TchatFragment chat = (TchatFragment) activity.getCurrentFragment();

        // With the server stopped the send fails, and the row is stored with is_sent "0".
        Backend.get().stop();
        chat.editText.setText("Offline question");
        chat.sendButton.performClick();
        waitFor(() -> "0".equals(column("Offline question", "is_sent")));
        Backend.get().start();
        // The warning view appears while an unsent message exists; clicking it and answering yes
        // resends.
        waitFor(() -> warning(activity) != null);
        warning(activity).performClick();
        dialogButton(activity.getString(R.string.yes)).performClick();
        // A message sent before the resend's answer is handled leaves the resent one as it was.
        chat.editText.setText("Next question");
        // This second send goes out while the resend is pending; both waits after it require the
        // resent row to end at "1" and the warning to disappear.
        chat.sendButton.performClick();
        waitFor(() -> "1".equals(column("Offline question", "is_sent")));
        waitFor(() -> warning(activity) == null);

        // An answer NO (here: the server no longer knows the session) leaves it unsent too.
        SessionManager.getSession(activity).setString("accesstoken", "expired");
        chat.editText.setText("Refused question");
        chat.sendButton.performClick();
        // The refused message stays "0" and brings the warning back.
        waitFor(() -> "0".equals(column("Refused question", "is_sent")));
        waitFor(() -> warning(activity) != null);
    }

    /**
     * Backend.get() is called first so the server exists before the app starts; the wait for a
     * non-null adapter matters because the tests read recyclerViewMessage.getAdapter() right away.
     */
    private static MainActivity openHelpChat(String phone) throws Exception {
        Backend.get();
        MainActivity activity = Start.launch(phone).get();
        waitFor(() -> activity.getCurrentFragment() instanceof ListDeviceCamFragment);
        activity.findViewById(R.id.help).performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof TchatFragment
                && ((TchatFragment) activity.getCurrentFragment()).recyclerViewMessage.getAdapter() != null);
        return activity;
    }

    private static String column(String msg, String column) {
        // The column name is put into the SQL text, so only literal names from these tests go
        // there; the message is a bound argument. Returns the first matching row's value, or null
        // when no row has that text.
        try (Cursor cursor = DatabaseParent.db.rawQuery("SELECT " + column + " FROM help WHERE msg=?", new String[]{msg})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static View warning(MainActivity activity) {
        View warning = activity.findViewById(R.id.warningtchat);
        // isShown is also false when a parent is hidden, so a warning inside a hidden layout
        // counts as absent.
        return warning != null && warning.isShown() ? warning : null;
    }

    /** The button with that text in the newest dialog still shown. */
    private static View dialogButton(String text) {
        // Walks Robolectric's shown dialogs from the newest back and searches only the first one
        // still showing. It returns that search's result even when the text is not there, and null
        // when no dialog is showing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
                return find(ShadowDialog.getShownDialogs().get(i).getWindow().getDecorView(), text);
            }
        }
        return null;
    }

    private static boolean shown(View root, String text) {
        return find(root, text) != null;
    }

    private static View find(View view, String text) {
        // Depth-first search that skips hidden subtrees and matches a TextView's trimmed text
        // case-insensitively, so "Envoyé " and "envoyé" both match "envoyé".
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Each round advances the main looper's clock by 50 ms to run posted work, then sleeps 20 ms
     * of real time to let background threads progress. When the deadline passes, the final assert
     * fails on the still-false condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to a minute: the first start in a test JVM is slow on a busy machine.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
