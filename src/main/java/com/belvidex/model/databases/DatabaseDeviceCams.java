/*
 * Wraps the contacts table, where each row describes a camera device by user, room, names, image
 * path and detection flags, using the connection shared through DatabaseParent. Besides the
 * inherited insert, update, delete and count, it lists only the most recent contacts.
 */
package com.belvidex.model.databases;

import android.content.Context;
import android.database.Cursor;

public class DatabaseDeviceCams extends DatabaseParent {
	public static final String STATIC_TABLE_NAME="contacts";
	public static final String NOM="nom";
	/**
	 * Column added by the upgrade from version 1 to 2, stored as text and defaulting to '0'.
	 */
	public static final String IS_CAMERA="is_real_camera";
	public static final String PRENOM="prenom";
	public static final String ID_USER="id_user";
	public static final String IMAGE_PATH="image_path";
	public static final String DETECT_FIRE="detect_fire";
	public static final String DETECT_MOTION="detect_motion";
	public static final String DETECT_TORNADO="detect_tornado";
	public static final String DETECT_SNAKE="detect_snake";
	public static final String DETECT_SOUND="detect_sound";

	public static final String DETECT_FALL="detect_fall";
	public static final String DETECT_SPYDER="detect_spyder";
	public static final String DETECT_COCKROACH="detect_cockroach";
	public static final String DETECT_FIGHT="detect_fight";
	public static final String DETECT_HUMAN="detect_human";
	public static final String DETECT_CRYING="detect_crying";
	public static final String DETECT_PHONE="detect_phone";
	public static final String DETECT_ANIMALS="detect_animals";
	public static final String DETECT_ENGINES="detect_engines";
	public static final String DETECT_RAT="detect_rat";
	public static final String DETECT_FLOOD="detect_flood";
	public static final String ID_ROOM="id_room";

	public static final String TYPE="contacts";
	public static final String DATE="date";
	public DatabaseDeviceCams(Context context) {
		super(context,STATIC_TABLE_NAME);
		// Names absent here are dropped by insertEntry and updateEntry, so a new contacts column
		// must be added both to the schema and to this list.
		COLUMNS=new String[] {ID,
				IMAGE_PATH,
				IS_CAMERA,
				DETECT_SNAKE,
				DETECT_RAT,
				DETECT_TORNADO,
				DETECT_FALL,
				DETECT_SPYDER,
				DETECT_COCKROACH,
				DETECT_FIGHT,
				ID_ROOM,
				DETECT_HUMAN,
				DETECT_CRYING,
				DETECT_PHONE,
				DETECT_ANIMALS,
				DETECT_ENGINES,
				PRENOM,
				NOM,
				ID_USER,
				DATE,
			 DETECT_MOTION,
			 DETECT_FIRE,
			 DETECT_SOUND,
			 DETECT_FLOOD
		};
	}
	public Cursor getContacts(){
		// Descending _id returns the ten most recently inserted rows, so an eleventh, older
		// contact is not in the cursor; the caller must close it.
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME + " ORDER BY  " + ID+" DESC LIMIT 10", null );
		return res;
	}
}
