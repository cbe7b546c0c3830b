/*
 * Stores a list of position_timetable values for each id_user. updateIndices replaces a user's
 * whole list, deleteIndice removes one value and getIndices reads them back.
 */
package com.belvidex.model.databases;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseTimeTable extends DatabaseParent {

	public static final String ID_USER="id_user";
	public static final String DATE = "date";
	public static final String INDICE_NEGATIFS="position_timetable";

	public static final String STATIC_TABLE_NAME = "timetable_indices_negatifs";
	public DatabaseTimeTable(Context context) {
		super(context, STATIC_TABLE_NAME);
		COLUMNS = new String[] {ID,
				ID_USER,
				INDICE_NEGATIFS,
				DATE};
		}
	public Cursor getIndices(String idUser) {
		// Ascending _id gives insertion order, which matches the order of the list passed to
		// updateIndices.
		Cursor res = db.rawQuery("SELECT * from " + STATIC_TABLE_NAME + " WHERE "+ID_USER+" = ? ORDER BY  " + ID, new String[]{idUser});
		return res;
	}

	public int deleteIndice(String id_user,String indice){
		int returnValue;
		synchronized (this) {
			// Removes every row with this user and value, so duplicates go together; returns how
			// many rows were removed.
			returnValue=db.delete(TABLE_NAME, ID_USER + " = ? AND "+ INDICE_NEGATIFS+"=?",
					new String[]{id_user,indice});
		}
		return returnValue;
	}
	public void updateIndices(String id_user,ArrayList<String> indices){
		// Clearing first makes this a replacement: rows [3,5] followed by updateIndices(u,[5,7])
		// leave 5 and 7 with new _ids, and an empty list leaves none.
		deleteEntry(ID_USER, id_user);
		for(String indice:indices){
			HashMap<String,String> entry=new HashMap<>();
			entry.put(ID_USER,id_user);
			entry.put(INDICE_NEGATIFS, indice);
			this.insertEntry(entry);
		}
	}
	public void updateIndices(String id_user,String [] indices){
		deleteEntry(ID_USER, id_user);
		for(String indice:indices){
			HashMap<String,String> entry=new HashMap<>();
			entry.put(ID_USER,id_user);
			entry.put(INDICE_NEGATIFS, indice);
			this.insertEntry(entry);
		}
	}
}
