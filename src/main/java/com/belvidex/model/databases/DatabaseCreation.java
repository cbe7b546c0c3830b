/*
 * Builds and migrates the local SQLite file at schema version 2. Both onCreate and onUpgrade run
 * createDatabase, whose CREATE TABLE IF NOT EXISTS statements add only the missing tables and then
 * seed one help message if the help table is empty. On a step from version 1 to 2, onUpgrade then
 * adds the newer detection columns with ALTER TABLE. delete empties every table but keeps the
 * schema, then reseeds the help message.
 */
package com.belvidex.model.databases;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvidex.R;
import com.belvidex.model.helper.ErrorHelper;

/**
 * Creation et mise a jour du schema de la base locale
 */
public class DatabaseCreation extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "database_oa.db";
    public static final String TYPE="type";
	private Context context;
	/**
	 * Must list every table created in createDatabase, since delete clears only the names found
	 * here.
	 */
	private String tables[] = { "help", "contacts","clients","videos","timetable_indices_negatifs","alerts"};
	public DatabaseCreation(Context context) {
		// Version 2 triggers onUpgrade on devices holding version 1; DatabaseParent opens the same
		// file with the same number, so the two must be raised together.
		super(context, DATABASE_NAME, null, 2);
		this.context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		this.createDatabase(database);
	}

	public void createDatabase(SQLiteDatabase database) {
		ErrorHelper.logError("CREATION", "création de la database");
		database
				.execSQL("create table if not exists help (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,nom_sender text not null DEFAULT SportGreed,prenom_sender text not null DEFAULT '"+context.getString(R.string.app_name)+"',id_room text not null default help,type text not null DEFAULT help, msg text not null,is_read text not null,id_sender text not null, is_sent text not null,date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		database.execSQL("create table if not exists timetable_indices_negatifs (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id_user text not null, position_timetable text not null,date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		database.execSQL("create table if not exists videos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id_user text not null, id_room text not null,file_path text not null, type_detection text not null, date_detection DATETIME not null, date_expiration DATETIME not null, date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// contacts and clients default motion, fire, human, animals and engines to '1' and the
		// rest to '0', so a new clients row given only id_user and id_room starts with five
		// detections on.
		database.execSQL("create table if not exists contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,nom text default null DEFAULT '',prenom text default null DEFAULT '',id_user text not null, image_path text default null, id_room text not null,detect_motion text not null DEFAULT '1',detect_fire text not null DEFAULT '1',detect_human text not null DEFAULT '1',detect_crying text not null DEFAULT '0',detect_phone text not null DEFAULT '0',detect_animals text not null DEFAULT '1',detect_engines text not null DEFAULT '1',detect_sound text not null DEFAULT '0',detect_flood text not null DEFAULT '0',detect_spyder text not null DEFAULT '0',detect_snake text not null DEFAULT '0',detect_rat text not null DEFAULT '0',detect_tornado text not null DEFAULT '0',detect_fall text not null DEFAULT '0',detect_cockroach text not null DEFAULT '0',detect_fight text not null DEFAULT '0',is_real_camera text not null DEFAULT '0',date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		database.execSQL("create table if not exists clients (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id_user text not null, id_room text not null,detect_motion text not null DEFAULT '1',detect_fire text not null DEFAULT '1',detect_human text not null DEFAULT '1',detect_crying text not null DEFAULT '0',detect_phone text not null DEFAULT '0',detect_animals text not null DEFAULT '1',detect_engines text not null DEFAULT '1',detect_sound text not null DEFAULT '0',detect_flood text not null DEFAULT '0',detect_spyder text not null DEFAULT '0',detect_snake text not null DEFAULT '0',detect_rat text not null DEFAULT '0',detect_tornado text not null DEFAULT '0',detect_fall text not null DEFAULT '0',detect_cockroach text not null DEFAULT '0',detect_fight text not null DEFAULT '0',date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// In alerts every detection defaults to '0', and date_expiration and is_by_visionneuse
		// have no default, so each insert must supply them along with title, id_user and
		// identifiant.
		database.execSQL("create table if not exists alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title text not null, id_user text not null, identifiant text not null, video_path text default null, is_seen text default '0', detect_motion text not null DEFAULT '0',detect_fire text not null DEFAULT '0',detect_human text not null DEFAULT '0',detect_crying text not null DEFAULT '0',detect_phone text not null DEFAULT '0',detect_animals text not null DEFAULT '0',detect_engines text not null DEFAULT '0',detect_sound text not null DEFAULT '0',detect_flood text not null DEFAULT '0',detect_spyder text not null DEFAULT '0',detect_snake text not null DEFAULT '0',detect_rat text not null DEFAULT '0',detect_tornado text not null DEFAULT '0',detect_fall text not null DEFAULT '0',detect_cockroach text not null DEFAULT '0',detect_fight text not null DEFAULT '0',date_expiration int not null, is_by_visionneuse text not null,date DATETIME DEFAULT CURRENT_TIMESTAMP)");
		insertHelpMessage(database, context);
		}

	/**
	 * Static so that delete can call it with its own connection; it counts the help rows first, so
	 * calling it twice still leaves a single seed message.
	 */
	public static void insertHelpMessage(SQLiteDatabase database, Context context) {
		// insertion du premier message d aide
		int verifyHelpMessage = (int) DatabaseUtils.queryNumEntries(database,
				"help", null);
		if (verifyHelpMessage == 0) {
			ErrorHelper.logError("Insert database Help");
			String command = "insert into help (msg,is_read,id_sender,is_sent) "
					+ " VALUES("
					+ DatabaseUtils
							.sqlEscapeString(context.getString(R.string.helppresentation))
					+ ",'0','0','1')";
			database.execSQL(command);
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Runs first so that tables missing on the old device exist; IF NOT EXISTS leaves tables
		// already present untouched.
		createDatabase(database);
		// Only the exact step from 1 to 2 alters columns; any other pair of versions gets
		// createDatabase alone.
		if(newVersion==2 && oldVersion==1){
			String[] alteredTables = {"contacts", "clients","alerts"};
			// SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, hence
			// DEFAULT '0' on each, which also fills the existing rows.
			String[] addColumns={"ADD COLUMN detect_spyder text not null DEFAULT '0' ",
					"ADD COLUMN detect_snake text not null DEFAULT '0'",
					"ADD COLUMN detect_rat text not null DEFAULT '0'",
					"ADD COLUMN detect_tornado text not null DEFAULT '0'",
					"ADD COLUMN detect_fall text not null DEFAULT '0'",
					"ADD COLUMN detect_cockroach text not null DEFAULT '0'",
					"ADD COLUMN detect_fight text not null DEFAULT '0' "};

			database.execSQL("ALTER TABLE contacts ADD COLUMN is_real_camera text not null DEFAULT '0'");
			// 3 tables times 7 columns gives 21 statements, plus the one for contacts above, 22 in
			// all, each logged before it runs.
			for(String table:alteredTables){
				for (String alter : addColumns) {
					String query="ALTER TABLE " + table + " " + alter ;
					ErrorHelper.logError(query);
					database.execSQL(query);
				}
			}

		}

	}
	public void delete(Context context) {
		// Opens a separate helper instead of the shared DatabaseParent connection, and closes it
		// at the end.
		DatabaseCreation databaseCreation = new DatabaseCreation(context);
		SQLiteDatabase database = databaseCreation.getWritableDatabase();
		for (String table : tables) {
			// DELETE without WHERE removes the rows but keeps the tables and columns.
			database.execSQL("DELETE FROM " + table);
		}

		// insertion du premier message d aide
		insertHelpMessage(database, context);
		databaseCreation.close();
	}

}
