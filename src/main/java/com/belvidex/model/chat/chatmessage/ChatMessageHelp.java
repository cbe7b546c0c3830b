package com.belvidex.model.chat.chatmessage;

import android.database.Cursor;

import com.belvidex.MainActivity;
import com.belvidex.model.databases.chat.DatabaseHelp;

/**
 * It's a specific type of chat which may deserve a specific database and a different class adapter
 */
public class ChatMessageHelp extends ChatMessageParent {
    /**
     * Static field, so every new help message replaces the shared database instance.
     */
    public static DatabaseHelp db;
    public ChatMessageHelp(MainActivity mainActivity, Cursor tchat) {
        super(mainActivity, tchat);
        // Help messages are never treated as coming from the same team.
        isFromSameTeam = false;
        db = new DatabaseHelp(mainActivity, mainActivity);
    }
}
