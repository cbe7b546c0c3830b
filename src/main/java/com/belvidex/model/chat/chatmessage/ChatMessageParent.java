/*
 * Builds a chat message from the current cursor row plus the session's user id, and derives its
 * display flags. Subclasses add type-specific fields.
 */
package com.belvidex.model.chat.chatmessage;

import android.database.Cursor;

import com.belvidex.MainActivity;
import com.belvidex.model.SessionManager;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;

public class ChatMessageParent {

    public String id;
    public String content;
    public String idSender;
    public String date;
    public String prenomSender;
    public boolean isFromSameTeam = false;
    public boolean isTheUser;
    public boolean shouldDisplayDate = true;
    public boolean isFirstMessageFromSender;
    public boolean isSent;
    public boolean isSending;
    private static String idCurrentUser;

    public ChatMessageParent(MainActivity mainActivity, Cursor tchat){
        try {
            // idCurrentUser is static and re-read from the session on every construction, so all
            // instances share the latest value.
            idCurrentUser = SessionManager.getSession(mainActivity).getString("id_user",null);
            this.id = tchat.getString(tchat.getColumnIndexOrThrow("_id"));
            this.idSender = tchat.getString(tchat.getColumnIndexOrThrow("id_sender"));
            this.content = tchat.getString(tchat.getColumnIndexOrThrow("msg"));
            this.date = DateHelper.getDateChat(mainActivity, tchat.getString(tchat.getColumnIndexOrThrow("date")));
            this.prenomSender = tchat.getString(tchat.getColumnIndexOrThrow("prenom_sender"));
            // is_sent holds "1" for sent and "2" for sending. Any other value leaves both flags
            // false.
            this.isSent = tchat.getString(tchat.getColumnIndexOrThrow("is_sent")).equals("1");
            this.isSending = tchat.getString(tchat.getColumnIndexOrThrow("is_sent")).equals("2");
            this.isTheUser = (idSender.equals(idCurrentUser));
        }
        catch(Exception e){
            ErrorHelper.logError("error chat message parrent", e.toString());
        }
    }
}
