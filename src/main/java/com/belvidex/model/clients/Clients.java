/*
 * Loads Client objects from the clients database, either all of them or the first one whose
 * id_user matches. Each cursor row becomes one Client, and the cursor is closed before returning.
 */
package com.belvidex.model.clients;

import android.content.Context;
import android.database.Cursor;

import com.belvidex.model.databases.DatabaseClients;

import java.util.ArrayList;

public class Clients {

    /**
     * Returns the clients in cursor order. An empty table gives an empty list, never null.
     */
    public static ArrayList<Client> getClients(Context context) {

        ArrayList<Client> clients = new ArrayList<>();
        DatabaseClients database = new DatabaseClients(context);
        Cursor cursor = database.getClients();
        while (cursor.moveToNext()) {
            Client client = new Client(cursor);
            clients.add(client);
        }
        cursor.close();
        return clients;
    }

    /**
     * Scans all rows and builds a full Client for each until the id matches. Returns the first
     * match, or null when no row matches. The cursor is closed on both return paths.
     */
    public static Client getClient(String idUser, Context context) {
        DatabaseClients database = new DatabaseClients(context);
        Cursor cursor = database.getClients();
        while (cursor.moveToNext()) {
            Client client = new Client(cursor);
            if (client.idUser.equals(idUser)) {
                cursor.close();
                return client;
            }
        }
        cursor.close();
        return null;
    }
}
