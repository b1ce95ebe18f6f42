/*
 * Opens the app's SQLite database and creates its single Project table the first time it is used.
 * SQLiteOpenHelper calls onCreate only when the database file does not yet exist, so the statement
 * built in the constructor runs once per install.
 */
package com.solvito.cloud.offline.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "apkDB";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file; raising it
	 * makes existing databases go through onUpgrade instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private final String CREATE_PROJECT_TABLE; 
	
	public DbHelper(Context context){
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
		// Flags such as SMEnabled, IsActive and IsArchived are INTEGER columns because SQLite has
		// no boolean type; DATETIME is only a declared type, which SQLite maps to NUMERIC
		// affinity.
		CREATE_PROJECT_TABLE = "create table if not exists Project (" +
				"ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				 
				"UserName TEXT, " +
				"ProjectGUID TEXT, " + 
				
				"ProjectName TEXT, " +
				"ProjectCode TEXT , " +
				"ProjectDescription TEXT,  " +

				"SMEnabled INTEGER, " +
				
				"ProjectFetchedOn DATETIME," +

				"CurrentQreVersion INTEGER, " +
				"QreDownloadedOn DATETIME, " +
				"LastQreCheckedOn DATETIME," +
				
				"LastDataCollectedOn DATETIME," +
				
				"LastDataCollectionSyncedOn DATETIME," +  
				
				"LastReviewedOn DATETIME," +
				
				"LastReviewSyncedOn DATETIME," +
			
				"LastReviewListDownloadedOn DATETIME," +
				
				"LastReviewListCheckedOn DATETIME," +
				
				"LastSampleListDownloadedOn DATETIME, " +
				
				"LastSampleListCheckedOn DATETIME, " +
				
				"LastExportedOn DATETIME, " +
				
				"IsActive INTEGER," +
				"IsArchived INTEGER," +
				
				"AllowedAccess INTEGER, " +
				"Language TEXT,  " +

				 
				"Context TEXT, " +
			    "ProjectID Integer, " +
				"Feature Integer, " +
				"Platform Integer, " +
				"Color Integer" + 
				
				")" ;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PROJECT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
