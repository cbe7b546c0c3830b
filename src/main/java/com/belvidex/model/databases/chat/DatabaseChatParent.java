/*
 * Wraps a chat message table, adding queries for the newest messages of a conversation, unread
 * counts and each room's latest message. Every insert, delete and update routed through this class
 * runs the database call on the caller's thread. Then, when an activity was given, it posts
 * updateChatRoom to that activity's UI thread so the chat view refreshes. The cursor-returning
 * reads also mark the matching messages as read through the overridden updateEntry, so they
 * trigger that same refresh. The caller owns and must close those cursors.
 */
package com.belvidex.model.databases.chat;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.belvidex.MainActivity;
import com.belvidex.model.databases.DatabaseParent;
import com.belvidex.model.helper.ErrorHelper;

import java.util.HashMap;

public class DatabaseChatParent extends DatabaseParent implements BaseColumns {


    /**
     * May be null; writes still happen then, but no UI refresh is posted.
     */
    public MainActivity activity;
    /**
     * Column names shared by every chat table built on this class.
     */
    public static final String CONTENT = "msg";
    public static final String ID_SENDER = "id_sender";
    public static final String SENDER_NOM = "nom_sender";
    public static final String SENDER_PRENOM = "prenom_sender";
    public static final String ID_ROOM = "id_room";
    public static final String IS_READ = "is_read";
    public static final String DATE = "date";
    public static final String IS_SENT = "is_sent";
    public DatabaseChatParent(Context context, String table, MainActivity activity) {
        super(context, table);
        this.activity = activity;

    }

    @Override
    public long insertEntry(HashMap<String, String> map) {
        // The parent's row id is returned as is once the refresh has been queued; the refresh does
        // not wait on it.
        Long l = super.insertEntry(map);
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateChatRoom();
                }
            });
        return l;
    }

    @Override
    public int deleteEntry(String column, String value) {
        int l = super.deleteEntry(column, value);
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateChatRoom();
                }
            });
        return l;
    }


    @Override
    public void updateEntry(String key,HashMap<String, String> contentValues) {
        super.updateEntry(key,contentValues);
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateChatRoom();
                }
            });
    }

    public long insertFCMMessage(HashMap<String, String> map) {
        // Overwrites these two keys in the caller's own map, so a message received this way is
        // stored as sent and unread. Going through insertEntry also queues the UI refresh.
        map.put(IS_SENT, "1");
        map.put(IS_READ, "0");
        return insertEntry(map);
    }

    public Cursor getMessage(String column, String idT) {
        // The inner query takes the 20 newest rows by _id and the outer one reverses them, so the
        // cursor runs oldest to newest within that window; with messages 1 to 25 it yields _id 6
        // to 25 in ascending order.
        Cursor c = db.rawQuery("SELECT * from (SELECT * from " + TABLE_NAME + " WHERE " + column + "=? ORDER BY _id DESC  LIMIT 20) ORDER BY _id ", new String[]{String.valueOf(idT)});

        // Afterwards every message matching column=idT is flagged read, not just the 20 returned;
        // the map carries the key value next to is_read=1.
        HashMap<String, String> map = new HashMap<>();
        map.put(column, idT);
        map.put(IS_READ, "1");
        updateEntry(column, map);

        return c;
    }

    protected String getAllLastMessage() {
        // Grouping by id_room with MAX(_id) makes SQLite take the bare _id from each room's newest
        // row, so the join keeps one row per room, its latest message, listed newest first.
        String lastLine = "SELECT " +
                "t1.* " +
                "FROM " + TABLE_NAME + " t1 JOIN (SELECT " + _ID + ", MAX(" + _ID + ")," + ID_ROOM + " " +
                "FROM " + TABLE_NAME + " " +
                "GROUP BY " + ID_ROOM + ") t2 " +
                "ON t1." + _ID + "=t2." + _ID + " AND t1." + ID_ROOM + " = t2." + ID_ROOM + " " + "ORDER BY " + _ID + " DESC";
        return lastLine;
    }

    public int getLastisRead(String column) {
        // Same latest-row-per-group join as getAllLastMessage, grouped by the given column,
        // counting groups whose newest message is still unread; two rooms whose last messages are
        // read and unread give 1.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME + " t1 JOIN (SELECT " + _ID + ", MAX(" + _ID + ")," + column + " FROM " + TABLE_NAME + " " + " GROUP BY " + column + ") t2 ON t1." + _ID + "=t2." + _ID + " AND t1." + column + " = t2." + column + " WHERE is_read=0", null);
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    public HashMap<String, String> getLastInfoTchat(String key, String idT) {
        // Returns the newest matching row as a column-to-string map without _id, or null when no
        // row matches; idT is inlined only in the logged text.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + key + "=? ORDER BY _id DESC limit 1;", new String[]{String.valueOf(idT)});
        ErrorHelper.logError("requete"
                , "SELECT * FROM " + TABLE_NAME + " WHERE " + key + "=" + idT + " ORDER BY _id DESC limit 1");

        HashMap<String, String> map = new HashMap<>();
        if (c.moveToFirst()) {
            for (String column : c.getColumnNames()) {
                if (!column.equals(_ID)) {

                    map.put(column, c.getString(c.getColumnIndex(column)));
                }
            }
            c.close();
            return map;
        }
        c.close();
        return null;
    }

    public int getCountUnread(String column, String idT) {
        Cursor c = db.rawQuery("SELECT count(*) from " + TABLE_NAME + " WHERE " + column + "=? AND is_read=0", new String[]{String.valueOf(idT)});
        // count(*) without GROUP BY yields a single row, so the else branch only meets an empty
        // cursor and returns 0.
        if (c.moveToFirst()) {
            int count = c.getInt(0);
            c.close();
            return count;
        } else {
            int count = c.getCount();
            c.close();
            return count;
        }
    }

    public Cursor getMessageAfterId(String column, String idT, int limit) {
        // Unlike getMessage, the outer order is descending, so the cursor runs newest first; limit
        // is a row count, not a message id.
        Cursor c = db.rawQuery("SELECT * from (SELECT * from " + TABLE_NAME + " WHERE " + column + "=? ORDER BY _id DESC LIMIT " + limit + ") ORDER BY _id DESC", new String[]{String.valueOf(idT)});

        HashMap<String, String> map = new HashMap<>();
        // String concatenation turns a null idT into the text null.
        map.put(column, "" + idT);

        map.put(IS_READ, "1");
        updateEntry(column, map);
        return c;
    }

    public Cursor getLastMessageChatRoom(Context context) {
        // The subquery comes from a DatabaseHelp instance, so it reads the help table whatever
        // table this object wraps; the per-room latest rows are then ordered by date, newest
        // first.
        String request = "Select type, id_room, date  from (" + new DatabaseHelp(context, null).getAllLastMessage() + ")";
        request += " ORDER BY date DESC";

        Cursor c = db.rawQuery(request, null);
        return c;
    }


}
