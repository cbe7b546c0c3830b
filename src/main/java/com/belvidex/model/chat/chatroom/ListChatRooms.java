/*
 * Builds chat room lists from a cursor holding the most recent message of each room, read through
 * DatabaseChatParent. Each row's type column picks the room subclass. getListChatRoom turns "help"
 * rows into ChatRoomHelp objects and closes the cursor before returning the list.
 */
package com.belvidex.model.chat.chatroom;

import android.database.Cursor;

import com.belvidex.MainActivity;
import com.belvidex.model.databases.chat.DatabaseChatParent;
import com.belvidex.model.databases.chat.DatabaseHelp;

import java.util.ArrayList;

public class ListChatRooms {

    public static ArrayList<ChatRoom> getListChatRoomDevis(MainActivity mainActivity) {
        ArrayList<ChatRoom> listeChatRooms = new ArrayList<>();
        DatabaseChatParent db = new DatabaseChatParent
                (mainActivity, "PEU IMPORTE",null);

        /*
        tous les message les plus récents uniques groupés par roomID
         */
        Cursor listeRooms = db.getLastMessageChatRoom(mainActivity);

        while(listeRooms.moveToNext()) {
            //On parcout l'ensemble des types
            String type = listeRooms.getString(listeRooms.getColumnIndexOrThrow("type"));
            switch (type) {
                default:

                    break;
            }



        }
        listeRooms.close();
        return listeChatRooms;
    }

    public static ArrayList<ChatRoom> getListChatRoom(MainActivity mainActivity) {
        ArrayList<ChatRoom> listeChatRooms = new ArrayList<>();
        DatabaseChatParent db = new DatabaseChatParent
                (mainActivity, "PEU IMPORTE",null);

        /*
        tous les message les plus récents uniques groupés par roomID
         */
        Cursor listeRooms = db.getLastMessageChatRoom(mainActivity);

        while(listeRooms.moveToNext()) {
            //On parcout l'ensemble des types
            String type = listeRooms.getString(listeRooms.getColumnIndexOrThrow("type"));
            // Rows whose type is anything other than "help" are skipped and produce no room.
            switch (type) {
                case "help":
                    // Each help row gets its own DatabaseHelp. The room constructor then queries
                    // its last date and message, so every row costs an extra query.
                    DatabaseHelp dbHelp = new DatabaseHelp(mainActivity,mainActivity);
                    listeChatRooms.add(
                            new ChatRoomHelp(listeRooms.getString(listeRooms.getColumnIndexOrThrow("id_room")), dbHelp));
                    break;
                default:

                    break;
            }



        }
        listeRooms.close();
        return listeChatRooms;
    }
}
