/*
 * Opens the "vintagecam" SQLite database at schema version 13 through SQLiteOpenHelper. onCreate
 * builds the full schema in one go: property tables for string, int and two-int values, a
 * pictures-taken counter, gallery paths and recent e-mails. It also seeds a zero count for cameras
 * 1 to 6. onUpgrade instead replays the steps each older version lacked, in order, so both paths
 * end at the same schema.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The database
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper{

	private final Context myContext;
	/**
	 * When this changes, onCreate and onUpgrade must both gain the matching step.
	 */
	private static final int DB_VERSION = 13;

	private static String DB_NAME = "vintagecam";

	public DataBaseHelper(final Context context) { 		
		super(context,DB_NAME, null, DB_VERSION);

		this.myContext = context;

	}	

	@Override
	public void onCreate(final SQLiteDatabase db) {		
		db.execSQL("create table string_properties (name VARCHAR NOT NULL, value VARCHAR NOT NULL, selected INTEGER NOT NULL  DEFAULT 0)");
		db.execSQL("create table two_int_properties (name VARCHAR NOT NULL, val_1 INTEGER NOT NULL, val_2 INTEGER NOT NULL, selected INTEGER NOT NULL  DEFAULT 0)");
		db.execSQL("create table int_properties (name VARCHAR NOT NULL, val INTEGER NOT NULL, selected INTEGER NOT NULL  DEFAULT 0)");
		// Cameras 1 to 6 each start with a row whose count is 0.
		db.execSQL("create table pics_taken (camera INTEGER, pics INTEGER NOT NULL  DEFAULT 0)");
		db.execSQL("create table gallery_table (picTaken BIGINT, path VARCHAR)");
		db.execSQL("create table recent_emails (id integer primary key AUTOINCREMENT NOT NULL,name VARCHAR, email VARCHAR, selected int)");

		//initialize pics_taken
		db.execSQL("insert into pics_taken (camera, pics) values (1,0)");
		db.execSQL("insert into pics_taken (camera, pics) values (2,0)");
		db.execSQL("insert into pics_taken (camera, pics) values (3,0)");
		db.execSQL("insert into pics_taken (camera, pics) values (4,0)");
		db.execSQL("insert into pics_taken (camera, pics) values (5,0)");
		db.execSQL("insert into pics_taken (camera, pics) values (6,0)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		Log.e("dbhelper","upgrade db: "+oldVersion+"/"+newVersion);
		// The steps build on each other: a version-1 database gets the table with cameras 1 to 4
		// and then camera 5 from the next step. Because the later checks use <=, a database at
		// version 3 also gets the gallery table, recent_emails and the camera 6 row.
		if(oldVersion==1){
			//initialize pics_taken
			db.execSQL("create table pics_taken (camera INTEGER, pics INTEGER NOT NULL  DEFAULT 0)");
			db.execSQL("insert into pics_taken (camera, pics) values (1,0)");
			db.execSQL("insert into pics_taken (camera, pics) values (2,0)");
			db.execSQL("insert into pics_taken (camera, pics) values (3,0)");
			db.execSQL("insert into pics_taken (camera, pics) values (4,0)");
		}
		if(oldVersion<=2){
			db.execSQL("insert into pics_taken (camera, pics) values (5,0)");
		}
		if(oldVersion<=3){
			// paths of taken pictures for the gallery
			db.execSQL("create table gallery_table (picTaken BIGINT, path VARCHAR)");
			// Sets a static flag on Storage; it is held in memory for this process only and is not
			// written to the database.
			Storage.NEEDS_LOAD_V4_IMAGES=true;
		}
		// Databases from version 4 up to 11 have no recent_emails table yet.
		if(oldVersion<=11){
			db.execSQL("create table recent_emails (id integer primary key AUTOINCREMENT NOT NULL,name VARCHAR, email VARCHAR, selected int)");
		}
		if(oldVersion<=12){
			db.execSQL("insert into pics_taken (camera, pics) values (6,0)");
		}
		db.setVersion(newVersion);
	}

}
