/*
 * Defines and maintains the SQLite schema of the player's media store through Android's
 * SQLiteOpenHelper. onCreate runs a fixed set of CREATE TABLE IF NOT EXISTS statements and seeds
 * the directories table with the external storage path. onUpgrade alters or drops tables depending
 * on the old version and then calls onCreate again. Because every statement uses IF NOT EXISTS,
 * running onCreate on an existing database only adds missing tables. The mIsUpdate flag, shared by
 * both callbacks, decides whether the seed row is inserted.
 */
package com.gartevel.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "media_store.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade when the stored one is lower, so a schema change needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 4; // change DATABASE_VERSION after changing the table structure
	
	/**
	 * guide_id and last_guide_date are also added by the version 2 upgrade branch, which keeps
	 * that path in step with this definition.
	 */
	private static final String CREATE_TABLE_MEDIA_FILE_LIST = "CREATE TABLE IF NOT EXISTS media_file_list(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT" +
			", path TEXT " +
			",name TEXT NOT NULL " + 
			",file_extension TEXT" +
			",date_modified INTEGER" +
			",resume_position INTEGER" +
			",file_size INTEGER" +
			",duration INTEGER" +
			",image_url TEXT"+
			",description TEXT"+
			",thumbnail BLOB"+
			", media_file_type INTEGER" +
			", fixed INTEGER" +
			", version INTEGER" +
			", media_id TEXT" +
			", order_number INTEGER" + 
			", last_title INTEGER" +
			", last_chapter INTEGER" +
			", last_play_date INTEGER" +
			", guide_id TEXT" +
			", last_guide_date INTEGER" +
			")";
	
	private static final String CREATE_TABLE_PLAYLIST = "CREATE TABLE IF NOT EXISTS playlist ( " +
			"_id INTEGER PRIMARY KEY  AUTOINCREMENT" +
			", name TEXT NOT NULL" +
			", order_number INTEGER" +
			", last_play_item_id INTEGER" +
			", last_play_date INTEGER" +
			")";
	
	/**
	 * Join table between playlists and media files; the composite primary key allows each media
	 * file at most once per playlist, and order_number holds its position there.
	 */
	private static final String CREATE_TABLE_PLAYLIST_MEDIA_FILE_MAP = "CREATE TABLE IF NOT EXISTS playlist_media_file_map ("+ 
			"playlist_id INTEGER NOT NULL " +
			", media_file_id INTEGER NOT NULL " + 
			", order_number INTEGER NOT NULL " + 
			", PRIMARY KEY (playlist_id, media_file_id)" +
			")";
			
			
	private static final String CREATE_TABLE_STREAMS = "CREATE TABLE IF NOT EXISTS streams ("+
			"_id INTEGER PRIMARY KEY  AUTOINCREMENT " +
			", stream_id INTEGER NOT NULL " +
			", fourcc INTEGER NOT NULL " +
			", profile INTEGER" +
			", level INTEGER" +
			", channels_or_height INTEGER" + 
			", rate_or_width INTEGER" +
			", type INTEGER" +
			", fps FLOAT" +
			", file_id INTEGER NOT NULL" +
			")";
	
	private static final String CREATE_TABLE_DIRECTORIES = "CREATE TABLE IF NOT EXISTS directories ("+
			"_id INTEGER PRIMARY KEY  AUTOINCREMENT " +
			", path TEXT NOT NULL" + 
			")";
	
	private static final String CREATE_TABLE_STREAM_DESCRIPTIONS = "CREATE TABLE IF NOT EXISTS stream_descriptions ("+
			"_id INTEGER PRIMARY KEY  AUTOINCREMENT " +
			", stream_id INTEGER" + 
			", name TEXT" +
			", value TEXT" +
			")";
	
	/**
	 * protocol and rule are the columns that both the version 2 and the version 3 upgrade branches
	 * add with ALTER TABLE.
	 */
	private static final String CREATE_TABLE_STREAM_URL_LIST = "CREATE TABLE IF NOT EXISTS stream_url_list ("+
			"_id INTEGER PRIMARY KEY  AUTOINCREMENT " +
			", media_id INTEGER" +
			", url TEXT" +
			", protocol TEXT" +
			", rule TEXT" +
			", elapse_time INTEGER" +
			", width INTEGER" +
			", height INTEGER" +
			", bitrate INTEGER" +
			")";
	
	private static final String CREATE_TABLE_CATEGORY_LIST = "CREATE TABLE IF NOT EXISTS category_list (" +
			"id INTEGER PRIMARY KEY" +
			", name TEXT" +
			", version INTEGER" +
			")";
	
	private static final String CREATE_TABLE_CATEGORY_STREAM_MAP = "CREATE TABLE IF NOT EXISTS category_stream_map (" +
			"cat_id  INTEGER NOT NULL" +
			", media_id INTEGER NOT NULL" +
			")";	
			
	private static final String CREATE_TABLE_GUIDES = "CREATE TABLE IF NOT EXISTS guides (" +
			"guide_id TEXT NOT NULL" +
			", start_time INTEGER" +
			", program_name TEXT" +
			", description_id TEXT" +
			")";
			
	private static final String CREATE_TABLE_GUIDES_DESCRIPTOPN = "CREATE TABLE IF NOT EXISTS guide_decsriptions (" +
			"description_id TEXT NOT NULL" +
			", description TEXT" +
			")";
			
	
	
	
	private Context mContext;
	/**
	 * Set by onUpgrade for old versions 2 and 3 before it calls onCreate, so the default scan
	 * directory is not inserted again into a directories table that was kept; it stays false on a
	 * fresh install and on the version 1 path, where directories was dropped.
	 */
	private boolean mIsUpdate = false;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_MEDIA_FILE_LIST);
		db.execSQL(CREATE_TABLE_PLAYLIST);
		db.execSQL(CREATE_TABLE_PLAYLIST_MEDIA_FILE_MAP);
		db.execSQL(CREATE_TABLE_STREAMS);
		db.execSQL(CREATE_TABLE_DIRECTORIES);
		db.execSQL(CREATE_TABLE_STREAM_DESCRIPTIONS);
		db.execSQL(CREATE_TABLE_STREAM_URL_LIST);
		db.execSQL(CREATE_TABLE_CATEGORY_LIST);
		db.execSQL(CREATE_TABLE_CATEGORY_STREAM_MAP);
		db.execSQL(CREATE_TABLE_GUIDES);
		db.execSQL(CREATE_TABLE_GUIDES_DESCRIPTOPN);
		
		
		// Seeds the row only on first creation or after the version 1 path; e.g. an upgrade from 3
		// sets mIsUpdate, so existing directories rows are left alone.
		if (!mIsUpdate) {
			// add default scan dir for external storage into database!
			ContentValues values = new ContentValues();
			values.put("path", SystemUtility.getExternalStoragePath());
			// The nullColumnHack "path" would let insert succeed with empty values; here values
			// always hold the storage path.
			db.insert("directories", "path", values);		
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 databases are rebuilt: the listed tables are dropped and then recreated empty
		// by the onCreate call at the end, so their rows are lost.
		if (oldVersion == 1) {	
			db.execSQL("DROP TABLE IF EXISTS media_file_list");
			db.execSQL("DROP TABLE IF EXISTS playlist");
			db.execSQL("DROP TABLE IF EXISTS playlist_media_file_map");
			db.execSQL("DROP TABLE IF EXISTS streams");
			db.execSQL("DROP TABLE IF EXISTS directories");
			db.execSQL("DROP TABLE IF EXISTS stream_descriptions");
		} else if (oldVersion == 2) {
			// add two columns to media_file_list
			db.execSQL("ALTER TABLE media_file_list ADD guide_id TEXT");
			db.execSQL("ALTER TABLE media_file_list ADD last_guide_date INTEGER");
			
			// add protocol and rule to stream list
			db.execSQL("ALTER TABLE stream_url_list ADD protocol TEXT");
			db.execSQL("ALTER TABLE stream_url_list ADD rule TEXT");
			
			mIsUpdate = true;
		} else if(oldVersion == 3) {
			// add protocol and rule to stream list
			db.execSQL("ALTER TABLE stream_url_list ADD protocol TEXT");
			db.execSQL("ALTER TABLE stream_url_list ADD rule TEXT");
			
			mIsUpdate = true;
		}
		// Runs for every old version so that any table not yet present is created; existing tables
		// are skipped by IF NOT EXISTS, e.g. upgrading from 3 keeps media_file_list and its rows.
		onCreate(db);
	}
	
	public boolean deleteDatabase() {
		// Removes the database file through the Context and returns whether the deletion
		// succeeded.
		return mContext.deleteDatabase(DATABASE_NAME);
	}
	
}
