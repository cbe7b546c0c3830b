/*
 * Holds the clients table, whose rows pair an id_user with an id_room and a set of detection
 * flags. It reuses DatabaseParent's shared connection and its generic insert, update and delete,
 * and adds a presence check and a full listing.
 */
package com.belvidex.model.databases;

import android.content.Context;
import android.database.Cursor;

/**
 * Client qui se connect a la visionneuse
 */
public class DatabaseClients  extends DatabaseParent {
	public static final String STATIC_TABLE_NAME="clients";
	public static final String ID_ROOM="id_room";
	public static final String ID_USER="id_user";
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


	public static final String TYPE="client";
	public static final String DATE="date";

	public DatabaseClients(Context context) {

		super(context, STATIC_TABLE_NAME);
		// Only these names are copied from a map by the inherited insertEntry and updateEntry;
		// unlisted keys are ignored.
		COLUMNS=new String[] {ID,
				ID_USER,
				DETECT_SNAKE,
				DETECT_RAT,
				DETECT_TORNADO,
				DETECT_FALL,
				DETECT_SPYDER,
				DETECT_COCKROACH,
				DETECT_FIGHT,
				DETECT_HUMAN,
				DETECT_CRYING,
				DETECT_PHONE,
				DETECT_ANIMALS,
				DETECT_ENGINES,
				ID_ROOM,
				DETECT_MOTION,
				DETECT_FIRE,
				DETECT_SOUND,
				DETECT_FLOOD,
				DATE

		};
	}	/**
	 * Verifie si le client est present dans la table des clients
	 * @param uidUser
	 * @return vrai si au moins une entree existe pour ce client
     */
	public boolean canCommunicate(String uidUser){
		// Counts the rows whose id_user equals uidUser; one row or many both give true, and none
		// gives false, including when the table is empty.
		return numberOfRows(ID_USER,uidUser)>0;

	}
	public Cursor getClients() {
			// Returns the whole table ascending by _id, which follows insertion order; there is no
			// limit, and the caller closes the cursor.
			Cursor res = db.rawQuery("SELECT * from " + STATIC_TABLE_NAME + " ORDER BY  " + ID, null);
			return res;
	}
}
