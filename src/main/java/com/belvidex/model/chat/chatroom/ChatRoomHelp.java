/*
 * A help chat room whose unread count comes from DatabaseHelp rows whose id_room equals this
 * room's id.
 */
package com.belvidex.model.chat.chatroom;

import com.belvidex.model.databases.chat.DatabaseHelp;

public class ChatRoomHelp extends ChatRoom {

    public ChatRoomHelp(String id, DatabaseHelp db) {
        super(id, db);
    }
    @Override
    public int getCount() {
        return db.getCountUnread("id_room", idRoom);
    }
}
