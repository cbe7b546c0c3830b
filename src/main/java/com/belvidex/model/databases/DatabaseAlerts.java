/*
 * Reads and updates the alerts table through the single connection shared by DatabaseParent. Its
 * readers return cursors the caller must close, while the counting methods close their own. Rows
 * with is_by_visionneuse '1' are filtered by id_user, and rows with '0' are read without a user
 * filter. The COLUMNS array set in the constructor decides which map keys the inherited
 * insertEntry and updateEntry write.
 */
package com.belvidex.model.databases;

import android.content.Context;
import android.database.Cursor;

import com.belvidex.model.helper.ErrorHelper;

public class DatabaseAlerts  extends DatabaseParent {
	public static final String STATIC_TABLE_NAME="alerts";
	public static final String TITLE="title";
	public static final String ID_USER="id_user";
	public static final String IDENTIFIANT="identifiant";
	public static final String VIDEO_PATH="video_path";
	public static final String IS_SEEN="is_seen";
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
	public static final String DATE_EXPIRATION="date_expiration";
	public static final String IS_BY_VISIONNEUSE="is_by_visionneuse";


	public static final String DATE="date";
	public DatabaseAlerts(Context context) {
		super(context,STATIC_TABLE_NAME);
		// Every name here must match a column of the alerts table created in DatabaseCreation; an
		// entry key missing from this list, a typo for instance, is silently skipped on insert and
		// update.
		COLUMNS=new String[] {ID,
				IS_SEEN,
				DETECT_SNAKE,
				DETECT_RAT,
				DETECT_TORNADO,
				DETECT_FALL,
				DETECT_SPYDER,
				DETECT_COCKROACH,
				DETECT_FIGHT,
				IDENTIFIANT,
				DETECT_HUMAN,
				DETECT_CRYING,
				DETECT_PHONE,
				DETECT_ANIMALS,
				DETECT_ENGINES,

				ID_USER,

				TITLE,
				IS_BY_VISIONNEUSE,
				VIDEO_PATH,
				DATE_EXPIRATION,
				DATE,

				DETECT_MOTION,
				DETECT_FIRE,
				DETECT_SOUND,
				DETECT_FLOOD
		};

	}

	public Cursor getAlertsAsVisionneuse(String idUser){
		// Newest first because date defaults to CURRENT_TIMESTAMP text, 'YYYY-MM-DD HH:MM:SS',
		// which sorts chronologically as a string; at most 100 rows.
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+IS_BY_VISIONNEUSE+"='1' and "+ID_USER+"=? ORDER BY "+ DATE +" DESC LIMIT 100", new String[]{idUser} );
		return res;
	}
	public Cursor getAllAlertsAsVisionneuse(){
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+IS_BY_VISIONNEUSE+"='1'  ORDER BY "+ DATE +" DESC LIMIT 100", null );
		return res;
	}

	public Cursor getAlertsAsCamera(){
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+IS_BY_VISIONNEUSE+"='0' ORDER BY "+ DATE +" DESC LIMIT 100", null );

		return res;
	}
	public Cursor getAlert(String id){
		// Several rows may share one identifiant, so the cursor can hold up to 100 matches, newest
		// first, rather than a single row.
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+IDENTIFIANT+"=? ORDER BY "+ DATE +" DESC LIMIT 100", new String[]{String.valueOf(id)} );
		return res;
	}
	public Cursor getAllAlerts(){
		// Unlike the other readers, this has no filter and no limit, and it lists oldest first.
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" ORDER BY "+ DATE, null );
		return res;
	}
	public int getCountUnseenAlert(String idUser){
		// The count comes from the cursor, so LIMIT 100 caps the result: 250 unseen alerts report
		// as 100.
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+ IS_BY_VISIONNEUSE+"='1' AND " + ID_USER+"=? AND "+ IS_SEEN +"=0 ORDER BY "+ DATE +" DESC LIMIT 100", new String[]{idUser} );
		int count=res.getCount();
		res.close();
		return count;
	}
	public boolean shouldDeleteVideo(String path){
		Cursor res = db.rawQuery( "SELECT * from "+STATIC_TABLE_NAME +" WHERE "+VIDEO_PATH+" = ?", new String[]{path} );
		int count=res.getCount();
		res.close();
		// True only when exactly one alert points at this path; zero rows, or a path shared by two
		// alerts, both give false.
		return count==1;
		}
	public int resetCount(String idUser){
		// l'UPDATE n'est execute qu'au parcours du curseur (getCount)
		Cursor res = db.rawQuery( "UPDATE  "+ STATIC_TABLE_NAME +" SET "+ IS_SEEN +"='1'"+" "+" WHERE "+ IS_BY_VISIONNEUSE+"='1' and "+ID_USER+"=?" , new String[]{idUser} );
		int count=res.getCount();
		ErrorHelper.logError("reset count alerts for idUser "+idUser,count);
		res.close();
		// The updated row count from getCount is only logged; the caller always receives 1.
		return 1;
	}
}
