package com.belvidex.model.chat.chatroom;

import com.belvidex.model.databases.chat.DatabaseChatParent;
import com.belvidex.model.helper.ErrorHelper;

import java.util.HashMap;

public class ChatRoom {
    public String idRoom;
    public String urlPhoto;
    public HashMap<String, String> lastInfoTchat;
    public DatabaseChatParent db;
    public String lastDate;
    public String lastMessageString;
    /**
     * Reads the last date and message of the room. On failure, the fields assigned after the error
     * stay null.
     */
    ChatRoom(String id,DatabaseChatParent db){
        try {
            this.idRoom = id;
            this.db = db;
            this.lastInfoTchat = db.getLastInfoTchat("id_room", id);
            this.lastDate = lastInfoTchat.get("date");

            this.lastMessageString = lastInfoTchat.get("msg");
        }
        catch (Exception e) {
            ErrorHelper.logError("error chat room parent", e.toString());
        }

    }

    /**
     * Base rooms report zero unread; subclasses count from their database.
     */
    public int getCount(){
        return 0;
    }
}
