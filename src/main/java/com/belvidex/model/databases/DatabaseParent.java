package com.belvidex.model.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvidex.model.helper.ErrorHelper;

import java.util.HashMap;

/**
 * Parent de tous les adaptateurs de tables, partageant une seule connexion a la database
 */
public class DatabaseParent extends SQLiteOpenHelper{

	public static final String ID="_id";
	/**
	 * Static and opened by the first adapter built; all later adapters reuse it and none closes
	 * it.
	 */
	public static SQLiteDatabase db;//singleton de connection a la database
	public Context context;
	public String TABLE_NAME;
	public String []COLUMNS;
	public DatabaseParent(Context context,String tableName){
		// Name and version must match DatabaseCreation so both helpers open the same file at the
		// same schema.
		super(context, DatabaseCreation.DATABASE_NAME, null, 2);
		this.context=context;
		TABLE_NAME=tableName;
		// Unsynchronised check, so two threads building the first adapters at once may each open a
		// connection.
		if(db==null)
		db=this.getWritableDatabase();

	}
	public void printTable(){
		Cursor res = db.rawQuery( "SELECT * from "+TABLE_NAME, null );
		int i=0;
		while(res.moveToNext()){
			for(int j=0;j<res.getColumnCount();j++)
				ErrorHelper.logError("ligne "+String.valueOf(i)+" de "+TABLE_NAME,res.getColumnName(j)+" "+res.getString(j));
			i++;
		}
		res.close();
	}

	public String getTableName() {
		return TABLE_NAME ;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	public long insertEntry(HashMap<String,String> entry){
		ErrorHelper.logError("insertion de données "+TABLE_NAME, entry.toString());

		ContentValues cv=new ContentValues();
		long id=0;
		// _id is never in the map, so SQLite assigns it.
		for(String column:COLUMNS){//le id est null donc autoincrementing
			if(entry.containsKey(column))
				cv.put(column,entry.get(column));
		}
		// Locks this adapter instance only; two adapters writing through db do not exclude each
		// other.
		synchronized (this) {
			// insert returns -1 on failure, for instance when a not-null column is missing.
			id=this.db.insert(this.TABLE_NAME, null, cv);
		}
		return id;
	}

	/**
	 * Supprime les entrees d une table dont la colonne donnee vaut la valeur donnee
     */
	public int deleteEntry(String column,String value){
		int returnValue;
		synchronized (this) {
			returnValue= db.delete(TABLE_NAME, column + " = ?",
					new String[]{value});
		}
		ErrorHelper.logError("delete from " + TABLE_NAME + " where " + column + " = " + value);
		return returnValue ;
	}

	/**
	 *Met a jour les entrees dont la colonne key vaut entry.get(key)
	 **/
	public void updateEntry(String key,HashMap<String,String> entry){
		ErrorHelper.logError("update de données "+TABLE_NAME, entry.toString());

		// The key column is both the filter and, when listed in COLUMNS, one of the values written
		// back unchanged.
		String sql=key+"=?";
		ContentValues cv=new ContentValues();
		for(String column:COLUMNS){
			if(entry.containsKey(column))
				cv.put(column,entry.get(column));
		}
		synchronized (this) {
			// A missing key gives the string "null", so no row matches and nothing changes.
			db.update(TABLE_NAME, cv, sql, new String[]{String.valueOf(entry.get(key))});
		}
	}

	/**
	 * permet de retourner le nombre de row dans une db locale'
	 */
	public int numberOfRows(String column,String value){
		int res = 0;
		synchronized (this) {
			// The count is cast to int, so it would wrap past Integer.MAX_VALUE rows.
			res = (int)DatabaseUtils.queryNumEntries(db, TABLE_NAME, column + "=?", new String[]{String.valueOf(value)});
		}
		return res;
	}

	/**
	 * permet de retourner le nombre de row dans une db locale'
	 */
	public int numberOfRows(){
		int res = 0;
		synchronized (this) {
			res = (int)DatabaseUtils.queryNumEntries(db, TABLE_NAME, null);
		}
		return res;
	}

	public String[] getCOLUMNS() {
		return COLUMNS;
	}


}
