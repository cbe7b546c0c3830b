/*
 * Chat message store bound to the help table; it only names the table and sets the column list,
 * inheriting every query and UI refresh from DatabaseChatParent.
 */
package com.belvidex.model.databases.chat;

import android.content.Context;

import com.belvidex.MainActivity;

public class DatabaseHelp extends DatabaseChatParent {

    public static final String STATIC_TABLE_NAME = "help";
    public static final String ID_ROOM_HELP = "help";
    public static final String TYPE = "help";

    public DatabaseHelp(Context context, MainActivity activity) {
        super(context, STATIC_TABLE_NAME, activity);
        COLUMNS = new String[]{_ID, ID_ROOM, CONTENT, SENDER_PRENOM, SENDER_NOM, ID_ROOM, IS_READ, IS_SENT, ID_SENDER, DATE};

    }
}
