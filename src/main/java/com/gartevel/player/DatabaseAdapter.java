/*
 * Stores and loads the player's library in SQLite through one shared adapter that wraps a
 * DatabaseHelper. Loaders first read base rows from media_file_list into MediaItem objects. They
 * then attach each item's stream rows with their description rows, its URL rows and its category
 * ids, in separate per-item queries. Savers write the base row first so its id can key the child
 * rows. The adapter also handles playlists linked through playlist_media_file_map, scanned
 * directories, play history, the category list and guide entries. Every public instance method is
 * synchronized on the single instance, and most multi-row writes run in one transaction.
 */
package com.gartevel.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Only one instance exists, reached through getInstance, so all callers share one helper and one
 * lock.
 */
public class DatabaseAdapter {

	/**
	 * Supplies the readable and writable database handles for every method; it is closed only
	 * through destory.
	 */
	private DatabaseHelper mDBHelper;
	/**
	 * Set only after deleteDatabase succeeds and never reset. It makes deleteAllPlaylist,
	 * removeAllHistory and later deleteDatabase calls do nothing.
	 */
	private boolean mIsDatabaseDeleted = false;

	/**
	 * Private so that the only instance is the one DatabaseAdapterHolder builds.
	 */
	private DatabaseAdapter(Context context) {
		mDBHelper = new DatabaseHelper(context);
	}

	/**
	 * The holder's static field is initialized when the holder class is first used, so the adapter
	 * is built on the first call and only once.
	 */
	public synchronized static DatabaseAdapter getInstance() {
		return DatabaseAdapterHolder.instance;
	}
	
	/**
	 * With a null filter this returns rows whose media_file_type equals mediaType. With a filter
	 * the type is ignored and rows whose name contains it are returned: "rock" becomes name LIKE
	 * '%rock%'. sqlEscapeString quotes the pattern and doubles single quotes, but % and _ inside
	 * the filter still act as wildcards.
	 */
	public synchronized MediaItemList getMediaItemList(int mediaType, String filter) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("media_file_list");
		if(filter == null) {
			qb.appendWhere("media_file_type" + "=" +
					Integer.toString(mediaType));	
		} else {
			qb.appendWhere("name" + " LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%"));
		}
		MediaItemList list = new MediaItemList();
		Cursor cursor = qb.query(db, null, null, null, null, null, null);
		// Child data is loaded only when at least one row matched; an empty result returns an
		// empty list.
		if(cursor.moveToFirst()) {
			do {
				MediaItem item = new MediaItem();
				// getMediaItem later overwrites this with the stored media_file_type, so a
				// filtered search keeps each row's own type.
				item.setMediaType(mediaType);
				// Marked clean because the item now matches its row, so saveMediaItemList will
				// skip it until it changes.
				item.setDirty(false);
				getMediaItem(cursor, item);
				list.add(item);				
			}while(cursor.moveToNext());
					
			// get track info
			getTrackInfos(db, list);
			getUrlInfo(db, list);
			getCategory(db, list);
		}
		cursor.close();
		return list;
	}

	/**
	 * An ID of -1 marks an item that has no row yet. Playback state and identity columns are
	 * always put. If the item has no thumbnail the column is left out, so an update keeps the
	 * stored image rather than clearing it.
	 */
	private ContentValues getMediaItemContentValues(MediaItem item) {
		boolean isNew = item.getID() == -1;
		ContentValues values = new ContentValues();
		values.put("order_number", item.getOrderNumber());
		values.put("resume_position", item.getPosition());
		values.put("last_title", item.getLastTitle());
		values.put("last_chapter", item.getLastChapter());
		values.put("last_play_date", item.getLastPlayDate());
		values.put("name", item.getName());
		values.put("path", item.getPath());
		values.put("media_id", item.getMediaID());
		values.put("version", item.getVersion());
		values.put("duration", item.getDuration());
		values.put("guide_id", item.getGuideId());
		values.put("last_guide_date", item.getLastGuideUpdate());		
		// file details are written only for new items or on a full save
		if(item.isSaveAll() || isNew) {
			values.put("file_extension", item.getExtension());
			values.put("date_modified", item.getLastModified());
			values.put("file_size", item.getFileSize());	
			values.put("media_file_type", item.getMediaType());
			values.put("description", item.getDescription());
			values.put("image_url", item.getImagePath());
			values.put("fixed", item.isFixed());
			Bitmap bitmap = item.getThumbnail();
			if(bitmap != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the stored
				// bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				values.put("thumbnail", outputStream.toByteArray());
			}
		}
		return values;	
	}

	/**
	 * Save a media item list into database. Only recently modified media item will be saved.
	 */
	public synchronized void saveMediaItemList(MediaItemList list) {
		// Only dirty items are written, all inside one transaction. A new item is inserted before
		// its children so its fresh _id can serve as file_id for its streams.
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();

		int count = list.size();
		for (int i = 0; i < count; i++) {
			MediaItem item = list.get(i);
			if (item.isDirty()) {
				boolean isNewItem = item.getID() == -1;
				ContentValues values = getMediaItemContentValues(item);
				if (isNewItem) {
					long id;
					// insert returns -1 on failure; the cast stores -1, so the item still counts
					// as new on the next save.
					id = db.insert("media_file_list", "name", values);
					// The ID must be set before saveTrackInfos, which writes item.getID() as each
					// stream's file_id.
					item.setID((int) id);
				} else {
					db.update("media_file_list", values, "_id" + "="
									+ Integer.toString(item.getID()), null);
				}

				// Existing items saved without the save-all flag update only the base row; their
				// streams, URLs and categories are left as stored.
				if (item.isSaveAll() || isNewItem) {
					saveTrackInfos(db, item);
					saveUrlInfo(db, item);
					saveCategory(db, item);
				}
				
				// Cleared after the rows are written so a repeated save skips this item.
				item.setDirty(false);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Closes the helper; finalize is its only caller.
	 */
	private synchronized void destory() {
		mDBHelper.close();
	}

	@Override
	protected void finalize() throws Throwable {
		destory();		
		super.finalize();
	}
	
	/**
	 * A track with DBID -1 has no row yet and is inserted; others are updated by _id. Each stream
	 * row is tied to the item through file_id, so the item must already have its ID.
	 */
	private void saveTrackInfos(SQLiteDatabase db, MediaItem item) {
		TrackInfo[] tracks = item.getTrackInfo();
		if(tracks != null) {
			int count = tracks.length;
			for (int i = 0; i < count; i++) {
				ContentValues values = new ContentValues();
				values.put("channels_or_height", tracks[i].getChannelsOrHeight());		// channels or height
				values.put("file_id", item.getID());
				values.put("fourcc", tracks[i].getFourcc());
				values.put("fps", tracks[i].getFps());
				values.put("level", tracks[i].getLevel());
				values.put("profile", tracks[i].getProfile());
				values.put("rate_or_width", tracks[i].getRateOrWidth());			// rate or width
				values.put("stream_id", tracks[i].getID());					// of type int. 
				values.put("type", tracks[i].getType());
				if(tracks[i].getDBID() == -1) {
					long id;
					// The returned _id becomes the track's DBID, which saveDescriptions then
					// writes as stream_id on each description row.
					id = db.insert("streams", "fourcc", values);
					tracks[i].setDBID((int)id);
				} else {
					db.update("streams", values,
							"_id" + "=" + Integer.toString(tracks[i].getDBID()), null);
					db.delete("stream_descriptions", "stream_id=?", new String[] { Integer.toString(tracks[i].getDBID()) });
				}
				// An existing stream's description rows are replaced by the ones it has now.
				saveDescriptions(db, tracks[i]);	
			}
		}
	}
	
	/**
	 * Runs one streams query per item, matched on file_id. The array is sized from the cursor
	 * count and filled in cursor order. When an item has no stream rows, setTrackInfo is not
	 * called for it.
	 */
	private void getTrackInfos(SQLiteDatabase db, MediaItemList list) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			// get streams in each media item
			MediaItem item = list.get(i);
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("streams");
			qb.appendWhere("file_id" + "=" + Integer.toString(item.getID()));

			Cursor streamCursor = qb.query(db, null, null, null, null, null, null);
			if (streamCursor.moveToFirst()) {
				TrackInfo[] tracks = new TrackInfo[streamCursor.getCount()];

				int loop = 0;
				do {
					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
					// while the _id lookup below uses getColumnIndex, which returns -1 instead.
					int index = streamCursor.getColumnIndexOrThrow("channels_or_height");
					int channels = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("fourcc");
					int fourcc = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("fps");
					float fps = streamCursor.getFloat(index);

					index = streamCursor.getColumnIndexOrThrow("level");
					int level = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("profile");
					int profile = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("rate_or_width");
					int rate = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("stream_id");
					int streamId = streamCursor.getInt(index);

					index = streamCursor.getColumnIndexOrThrow("type");
					int type = streamCursor.getInt(index);
					
					index = streamCursor.getColumnIndex("_id");
					int id = streamCursor.getInt(index);
					// The constructor's argument order differs from the order the columns were
					// read: fourcc, stream id, type, profile, level, channels or height, rate or
					// width, fps.
					tracks[loop] = new TrackInfo(fourcc, streamId, type, profile, level, channels, rate, fps);
					tracks[loop].setDBID(id);
					// Needs the DBID just set, so each stream costs one more query for its
					// description rows.
					getDescriptions(db, tracks[loop]);
					loop++;
				} while (streamCursor.moveToNext());

				item.setTrackInfo(tracks);
			}
			streamCursor.close();
		}
	}

	/**
	 * Each UrlInfo keeps its own row _id: -1 means insert, anything else means update. The stored
	 * media_id comes from the UrlInfo, and getUrlInfo later finds the row by that value.
	 */
	private void saveUrlInfo(SQLiteDatabase db, MediaItem item) {
		UrlInfo[] infos = item.getUrlInfo();
		if(infos != null) {
			int count = infos.length;
			for (int i = 0; i < count; i++) {
				ContentValues values = new ContentValues();
				values.put("bitrate", infos[i].getBitrate());
				values.put("height", infos[i].getHeight());
				values.put("elapse_time", infos[i].getElapseTime());
				values.put("media_id", infos[i].getMediaId());
				values.put("width", infos[i].getWidth());
				values.put("url", infos[i].getUrl());
				values.put("protocol", infos[i].getProtocol());
				values.put("rule", infos[i].getRule());
				if(infos[i].getId() == -1) {
					long id;
					id = db.insert("stream_url_list", "_id", values);
					infos[i].setId((int)id);	
				} else {
					db.update("stream_url_list", values,
							"_id" + "=" + infos[i].getId(), null);
				}
				 
			}	
		}
	}
	
	/**
	 * Only items with a media ID above zero are looked up. Rows are matched on media_id rather
	 * than the file _id, so two items sharing a media ID receive the same URL rows.
	 */
	private void getUrlInfo(SQLiteDatabase db, MediaItemList list) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			MediaItem item = list.get(i);
			// get url
			if (item.getMediaID() > 0) {
				Cursor cursor = db.query("stream_url_list", null, "media_id"
								+ "=" + Integer.toString(item.getMediaID()), null, null, null, null);
				if (cursor.moveToFirst()) {
					UrlInfo[] infos = new UrlInfo[cursor.getCount()];
					int loop = 0;
					do {
						int index = cursor.getColumnIndex("bitrate");
						int bitrate = cursor.getInt(index);
						index = cursor.getColumnIndex("elapse_time");
						int elpase_time = cursor.getInt(index);
						index = cursor.getColumnIndex("height");
						int height = cursor.getInt(index);
						index = cursor.getColumnIndex("_id");
						int id = cursor.getInt(index);
						index = cursor.getColumnIndex("url");
						String url = cursor.getString(index);
						index = cursor.getColumnIndex("width");
						int width = cursor.getInt(index);
						index = cursor.getColumnIndex("media_id");
						int media_id = cursor.getInt(index);

						index = cursor.getColumnIndex("protocol");
						String protocol = cursor.getString(index);

						index = cursor.getColumnIndex("rule");
						String rule = cursor.getString(index);
						infos[loop] = new UrlInfo(id, media_id, url, elpase_time, width, height, bitrate, protocol, rule);
						loop++;
					} while (cursor.moveToNext());
					item.setUrlInfo(infos);
				}
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Runs only with category ids and a media ID of zero or more. The lookup keeps pairs unique:
	 * with ids {3, 5} and (3, m) already stored, only (5, m) is inserted. Pairs for categories the
	 * item no longer lists are not removed here.
	 */
	private void saveCategory(SQLiteDatabase db, MediaItem item) {
		int[] cat_ids = item.getCategoryIds();
		int media_id = item.getMediaID();
		if (cat_ids != null && media_id >= 0) {
			int count = cat_ids.length;			
			for (int i = 0; i < count; i++) {
				Cursor cursor = db.query("category_stream_map",
						new String[] {"cat_id"},
						"cat_id" + "=" + cat_ids[i] + " AND " +
						"media_id" + "=" + media_id,
						null, null, null, null);
				// insert the mapping only if it doesn't exist yet
				if(!cursor.moveToFirst()) {	
					ContentValues values = new ContentValues();
					values.put("cat_id", cat_ids[i]);
					values.put("media_id", media_id);
					db.insert("category_stream_map",
						"cat_id", values);
				}
				cursor.close();
			}	
		}
	}
	
	
	/**
	 * Uses the same media ID >= 0 test as saveCategory, so the ids it loads are those saveCategory
	 * could have written, returned in cursor order.
	 */
	private void getCategory(SQLiteDatabase db, MediaItemList list) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			MediaItem item = list.get(i);
			// get category
			if (item.getMediaID() >= 0) {
				Cursor cursor = db.query("category_stream_map",
						null,
						"media_id" + "=" + Integer.toString(item.getMediaID()),
						null, null, null, null);
				if (cursor.moveToFirst()) {
					int[] cat_ids = new int[cursor.getCount()];
					int loop = 0;
					do {
						int index = cursor.getColumnIndex("cat_id");
						int id = cursor.getInt(index);
						cat_ids[loop] = id;
						loop++;
					} while (cursor.moveToNext());
					item.setCategoryIds(cat_ids);
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Does nothing for an item that has no row yet. Removes the file row, its streams and its
	 * playlist memberships in one transaction.
	 */
	public synchronized void deleteMediaItem(MediaItem item) {
		if (item.getID() != -1) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("media_file_list",
					"_id" + "="
							+ Integer.toString(item.getID()), null);
			db.delete("streams",
					"file_id" + "="
							+ Integer.toString(item.getID()), null);
			db.delete("playlist_media_file_map",
					"media_file_id" + "="
							+ Integer.toString(item.getID()), null);
			// Description rows are found through the DBIDs of the tracks held in memory, so only
			// descriptions of tracks loaded into this item are removed.
			TrackInfo[] tracks = item.getTrackInfo();
			if (tracks != null) {
				for (TrackInfo track : tracks) {
					db.delete("stream_descriptions",
							"stream_id" + "="
									+ Integer.toString(track.getDBID()), null);
				}
			}
			int mediaID = item.getMediaID();
			// URL and category rows are keyed by media ID and are removed only when it is above
			// zero, matching the test getUrlInfo uses.
			if(mediaID > 0) {
				db.delete("stream_url_list",
						"media_id" + "=" + mediaID, null);
				db.delete("category_stream_map",
						"media_id" + "=" + mediaID, null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	 /**
	  * The playlist row is written first so list.getID() is valid for the membership rows. Each
	  * member's order_number is its index, and existing memberships are updated rather than
	  * duplicated. Memberships of items no longer in the list are left in place.
	  */
	 public synchronized void savePlaylist(Playlist list) {		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		

		// save playlist name
		ContentValues values = new ContentValues();
		values.put("name", list.getName());
		values.put("order_number", list.getOrderNumber());
		values.put("last_play_item_id", list.getLastItemId());
		values.put("last_play_date", list.getLastPlayDate());
		
		if(list.getID() == -1) {
			long id;
			id = db.insert("playlist", "name", values);
			list.setID((int)id);
		} else {
			db.update("playlist", values, "_id" +
					"=" + Integer.toString(list.getID()), null);
		}

		// save playlist items
		MediaItemList mediaList = list.getItemList();
		// For items [A, B, C] the order numbers become 0, 1 and 2; moving C to the front rewrites
		// them as C=0, A=1, B=2.
		for (int i = 0; i < mediaList.size(); i++) {
			 MediaItem item = mediaList.get(i);
			 ContentValues itemValue = new ContentValues();
			 itemValue.put("media_file_id", item.getID());
			 itemValue.put("playlist_id", list.getID());
			 itemValue.put("order_number", i);
			 if(isItemExistingInPlaylist(db, list.getID(), item.getID())) {
				 db.update("playlist_media_file_map", itemValue,
						 "media_file_id" + "=" + item.getID()
						 + " AND " + "playlist_id" + "=" + list.getID(),
						 null);
			 } else {
				 db.insert("playlist_media_file_map",
						 "media_file_id", itemValue);
			 }
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * True when at least one membership row links this playlist and item.
	 */
	private synchronized boolean isItemExistingInPlaylist(SQLiteDatabase db, int plID, int itemID) {
		Cursor cursor = db.query("playlist_media_file_map", null,
				"playlist_id" + "=" + plID + " AND "
				+ "media_file_id" + "=" + itemID,
				null, null, null, null);
		boolean isExisting = cursor.moveToFirst();
		cursor.close();
		return isExisting;
	}
	
	/**
	 * Reads every playlist row with no ORDER BY, so order follows the query. Members are attached
	 * afterwards, and an empty table returns an empty array.
	 */
	public synchronized PlaylistArray getPlaylistArray() {

		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		PlaylistArray plArray = new PlaylistArray();

		Cursor plCursor = db.query("playlist", null, null, null, null, null, null);
		if (plCursor.moveToFirst()) {

			do {
				Playlist playlist = new Playlist();
				int index = plCursor.getColumnIndex("_id");
				int playlist_id = plCursor.getInt(index);
				playlist.setID(playlist_id);
				// name
				index = plCursor.getColumnIndex("name");
				String name = plCursor.getString(index);
				playlist.setName(name);
				// last play date
				index = plCursor.getColumnIndex("last_play_date");
				playlist.setLastPlayDate(plCursor.getLong(index));
				// last play item
				index = plCursor.getColumnIndex("last_play_item_id");
				playlist.setLastItemId(plCursor.getInt(index));
				// order number
				index = plCursor.getColumnIndex("order_number");
				playlist.setOrderNumber(plCursor.getInt(index));
				plArray.add(playlist);

			} while (plCursor.moveToNext());

			getPlaylistItems(db, plArray);
		}

		plCursor.close();
		return plArray;
	}

	/**
	 * Membership rows are read sorted by order_number, and each member's file row is fetched by
	 * _id. If that row is missing, the item is still added with only its ID set. Child data is
	 * loaded once per playlist after all its members are in.
	 */
	private void getPlaylistItems(SQLiteDatabase db, PlaylistArray plArray) {
		for (Playlist pl : plArray) {
			Cursor mapCursor = db.query("playlist_media_file_map", null,
					"playlist_id" + "=" + Integer.toString(pl.getID()),
					null, null, null, "order_number");

			if (mapCursor.moveToFirst()) {
				do {
					int index = mapCursor.getColumnIndex("media_file_id");
					int mediaItemID = mapCursor.getInt(index);

					MediaItem item = new MediaItem();
					item.setID(mediaItemID);
					item.setDirty(false);
					Cursor itemCursor = db.query("media_file_list", null,
							"_id" + "=" + Integer.toString(mediaItemID),
							null, null, null, null);
					if (itemCursor.moveToFirst()) {
						getMediaItem(itemCursor, item);
					}
					itemCursor.close();
					
					// add item to playlist
					pl.getItemList().add(item);
				} while (mapCursor.moveToNext());

				// track info
				getTrackInfos(db, pl.getItemList());
				
				// get url
				getUrlInfo(db, pl.getItemList());
				
				// get category
				getCategory(db, pl.getItemList());
			}
			mapCursor.close();
		}
	}
	
	/**
	 * Copies the cursor's current row into the item without moving the cursor. getColumnIndex
	 * returns -1 for an absent column rather than throwing.
	 */
	private void getMediaItem(Cursor cursor, MediaItem item) {
		int index = cursor.getColumnIndex("_id");
		item.setID(cursor.getInt(index));
		// media item path
		index = cursor.getColumnIndex("path");
		item.setPath(cursor.getString(index));
		// media item name
		index = cursor.getColumnIndex("name");
		item.setName(cursor.getString(index));
		// media item extension
		index = cursor.getColumnIndex("file_extension");
		item.setExtension(cursor.getString(index));
		// Date modified
		index = cursor.getColumnIndex("date_modified");
		item.setLastModified(cursor.getLong(index));
		// Duration
		index = cursor.getColumnIndex("duration");
		item.setDuration(cursor.getLong(index));
		// FileSize
		index = cursor.getColumnIndex("file_size");
		item.setFileSize(cursor.getLong(index));
		// order number
		index = cursor.getColumnIndex("order_number");
		item.setOrderNumber(cursor.getInt(index));
		// resume position
		index = cursor.getColumnIndex("resume_position");
		item.setPosition(cursor.getLong(index));
		
		// media file type
		index = cursor.getColumnIndex("media_file_type");
		item.setMediaType(cursor.getInt(index));
		
		// item last chapter
		index = cursor.getColumnIndex("last_chapter");
		item.setLastChapter(cursor.getInt(index));
		
		// item last play date
		index = cursor.getColumnIndex("last_play_date");
		item.setLastPlayDate(cursor.getLong(index));
		
		// item last title
		index = cursor.getColumnIndex("last_title");
		item.setLastTitle(cursor.getInt(index));
		
		// image url
		index = cursor.getColumnIndex("image_url");
		item.setImagePath(cursor.getString(index));
		
		// description
		index = cursor.getColumnIndex("description");
		item.setDescription(cursor.getString(index));
		
		// is fixed
		index = cursor.getColumnIndex("fixed");
		// ContentValues stores the boolean fixed flag as 1 or 0, so only 1 reads back as true.
		item.setIsFixed(cursor.getInt(index) == 1);
		
		// guide id
		index = cursor.getColumnIndex("guide_id");
		item.setGuideId(cursor.getString(index));	
		
		// last update guide
		index = cursor.getColumnIndex("last_guide_date");
		item.setLastGuideUpdate(cursor.getLong(index));			

		// get thumbnail
		index = cursor.getColumnIndex("thumbnail");
		byte[] buffer = cursor.getBlob(index);
		// A null blob means no thumbnail was stored. BitmapFactory returns null for bytes it
		// cannot decode, and that null is passed on to the item.
		if(buffer != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			item.setThumbnail(bmp);
		}
		
		// media id
		index = cursor.getColumnIndex("media_id");
		item.setMediaID(cursor.getInt(index));
		
		// version
		index = cursor.getColumnIndex("version");
		item.setVersion(cursor.getInt(index));		
	}
	
	/**
	 * Removes the playlist row and its memberships; the media items themselves stay. Does nothing
	 * for an unsaved playlist.
	 */
	public synchronized void deletePlaylist(Playlist pl) {
		if(pl.getID() != -1) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.beginTransaction();

			db.delete("playlist", "_id" +	"=" + Integer.toString(pl.getID()), null);
			db.delete("playlist_media_file_map",
					"playlist_id" + "=" + Integer.toString(pl.getID()), null);

			db.setTransactionSuccessful();
			db.endTransaction();			
		}	
	}
	
	/**
	 * An exception from either delete is printed, and the transaction is still marked successful
	 * and ended.
	 */
	public synchronized void deleteAllPlaylist() {
		if(!mIsDatabaseDeleted) {			
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("playlist", null, null);
				db.delete("playlist_media_file_map", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.setTransactionSuccessful();
			db.endTransaction();				
		}
	}

	 /**
	  * Returns the stored paths in query order, or an empty list when none are stored.
	  */
	 public synchronized ArrayList<String> getDirectories() {
		ArrayList<String> directories = new ArrayList<String>();
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query("directories",
				new String[]{"path"},
				null, null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				int index = cursor.getColumnIndex("path");
				directories.add(cursor.getString(index));				
			} while(cursor.moveToNext());
		}
		cursor.close();
		return directories;		 
	}

	/**
	 * Each path is looked up before insert. The lookup runs inside the same transaction, so a path
	 * repeated within dirs is stored once.
	 */
	public synchronized void addDirectories(String[] dirs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		for(String path : dirs) {
			Cursor cursor = db.query("directories",
					null,
					"path" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(path)),
					null, null, null, null);
			// add the directory only if it isn't stored yet
			if(!cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("path", path);
				db.insert("directories", "path", values);
			}
			cursor.close();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Each path is removed by exact, escaped match; a path that is not stored changes nothing.
	 */
	public synchronized void removeDirectories(String[] dirs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		for(String path : dirs) {
			db.delete("directories", "path" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(path)), null);
		}
		db.setTransactionSuccessful();
		db.endTransaction();		
	}
	
	/**
	 * An item is in history when last_play_date is above zero. The type comes from each row, and
	 * no ORDER BY is applied.
	 */
	public synchronized MediaItemList getHistoryList() {
		MediaItemList list = new MediaItemList();

		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query("media_file_list", null,
				"last_play_date" + ">0", null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				MediaItem item = new MediaItem();
				getMediaItem(cursor, item);
				list.add(item);
			} while (cursor.moveToNext());
			
			// get track info
			getTrackInfos(db, list);
			
			// get url
			getUrlInfo(db, list);
			
			// get category
			getCategory(db, list);
		}
		
		cursor.close();
		return list;
	}
	
	/**
	 * Zeroes every play date, and every resume position when requested. It runs without a
	 * transaction and does nothing once the database has been deleted.
	 */
	public synchronized void removeAllHistory(boolean includeResumePos) {
		if(!mIsDatabaseDeleted) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			// last_play_date
			ContentValues values = new ContentValues();
			values.put("last_play_date", 0);
			db.update("media_file_list", values, 
					"last_play_date" + ">0", null);
			
			// resume position
			if(includeResumePos) {
				values.clear();
				values.put("resume_position", 0);
				db.update("media_file_list", values, 
						"resume_position" + ">0", null);			
			}
		}
	}
	
	/**
	 * Clears the play date of this one item only if it has one; the resume position is kept.
	 */
	public synchronized void removeHistroy(MediaItem item) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("last_play_date", 0);
		db.update("media_file_list", values, 
				"last_play_date" + ">0"
				+ " AND " + "_id" + "=" + Integer.toString(item.getID()), null);		
	}
	
	/**
	 * Returns true when at least one membership row was removed. The remaining members keep their
	 * order numbers, which can leave a gap.
	 */
	public synchronized boolean deleteMediaItemFromPlaylist(Playlist pl, MediaItem item) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int ret = db.delete("playlist_media_file_map",
				"playlist_id" + "=" + pl.getID()
				+ " AND " + "media_file_id"
				+ "=" + item.getID(), null);
		return ret > 0;
	}
	

	
	/**
	 * The flag is set only if the helper returns without throwing, so a failed attempt can be
	 * retried.
	 */
	public synchronized void deleteDatabase() {
		if(!mIsDatabaseDeleted) {
			try {
				mDBHelper.deleteDatabase();
				mIsDatabaseDeleted = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds parallel arrays from the matching rows, so names[i] pairs with values[i]. Both arrays
	 * have the cursor's row count. A track with no rows is left unchanged.
	 */
	private void getDescriptions(SQLiteDatabase db, TrackInfo track) {
		Cursor cursor = db.query("stream_descriptions", null,
				"stream_id" + "=" + track.getDBID(), null, null, null, null);
		if (cursor.moveToFirst()) {
			String[] names = new String[cursor.getCount()];
			String[] values = new String[cursor.getCount()];
			int index = 0;
			do {
				int col = cursor.getColumnIndex("name");
				names[index] = cursor.getString(col);
				col = cursor.getColumnIndex("value");
				values[index] = cursor.getString(col);
				index++;
				track.setDescriptionName(names);
				track.setDescriptionValue(values);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Only inserts; replacing old rows relies on the delete in saveTrackInfos. With 3 names and 2
	 * values, Math.min gives 2, so 2 rows are written. The rows carry the track's DBID, so the
	 * track must already be stored.
	 */
	private void saveDescriptions(SQLiteDatabase db, TrackInfo track) {
		String[] names = track.getDescriptionName();
		String[] values = track.getDescriptionValue();
		if (names != null && values != null) {
			int count = Math.min(names.length, values.length);
			for (int i = 0; i < count; i++) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("name", names[i]);
				contentValues.put("value", values[i]);
				contentValues.put("stream_id", track.getDBID());
				db.insert("stream_descriptions", "name", contentValues);
			}
		}
	}

	/**
	 * Builds the adapter from HomeActivity.getAppContext() the first time getInstance reads the
	 * field.
	 */
	static class DatabaseAdapterHolder {
		private static DatabaseAdapter instance = new DatabaseAdapter(HomeActivity.getAppContext());
	}
	
	/**
	 * Returns an open cursor that the caller must close. A null query matches all rows, and a null
	 * projection returns all columns, sorted by name.
	 */
	public synchronized Cursor getSuggestion(String query, String[] projection) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		String selection = null;
		if(query != null) {
			selection = "name" + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%");
		}
		Cursor cursor = db.query("media_file_list",
				projection,
				selection,
				null, null, null,
				"name");
		return cursor;
	}
	
	/**
	 * Works like getSuggestion but searches guide program names, sorted by start_time. The caller
	 * must close the cursor.
	 */
	public synchronized Cursor getGuideSuggestion(String query, String[] projection) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		String selection = null;
		if(query != null) {
			selection = "program_name" + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%");
		}
		Cursor cursor = db.query("guides",
				projection,
				selection,
				null, null, null,
				"start_time");
		return cursor;		
	}
	
	public synchronized MediaItemList getSearchResult(String filter) {
		// With a non-null filter the type 0 is ignored by getMediaItemList; with null it lists
		// items of type 0.
		return getMediaItemList(0, filter);
	}
	
	/**
	 * Inserts only when no row has the same path, and returns false for an existing path or a
	 * failed insert. It neither sets the item's ID nor clears its dirty flag.
	 */
	public synchronized boolean saveMediaItem(MediaItem item) {
		boolean saved = false;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = db.query("media_file_list",
				new String[]{"path"},
				"path" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getPath())),
				null, null, null, null);
		if(cursor.moveToFirst()) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			ContentValues values = getMediaItemContentValues(item);
			saved = db.insert("media_file_list", "path", values) != -1;
		}
		return saved;
	}
	
	/**
	 * Appends each stored category to catList without clearing it first, so repeated calls add
	 * entries again.
	 */
	public synchronized void getStreamCategoryList(CategoryListBase catList) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query("category_list", null, null, null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				int index = cursor.getColumnIndex("id");
				int id = cursor.getInt(index);
				index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);
				index = cursor.getColumnIndex("version");
				int version = cursor.getInt(index);
				catList.add(name, id, version);
			} while(cursor.moveToNext());
		}		
		cursor.close();
	}
	
	/**
	 * Items with id 0 are skipped. Others are looked up by id and then updated or inserted, all in
	 * one transaction.
	 */
	public synchronized void saveStreamCategoryList(CategoryListBase catList) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		
		int count = catList.getCount();
		for(int i=0; i<count; i++) {
			CategoryListBase.CategoryItem item = catList.getItemByIndex(i);
			if(item.getId() != 0) {
				ContentValues values = new ContentValues();
				values.put("id", item.getId());
				values.put("name", item.getName());
				values.put("version", item.getVersion());
				Cursor cursor = db.query("category_list",
						new String[]{"id"},
						"id" + "=" + item.getId(),				
						null, null, null, null);
				if(cursor.moveToFirst()) {
					db.update("category_list", values,
							"id" + "=" + item.getId(), null);
				} else {
					db.insert("category_list", "id", values);
				}
				cursor.close();
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes the category and every mapping that points to it, in one transaction.
	 */
	public synchronized void deleteCategory(CategoryListBase.CategoryItem item) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		// delete category
		db.delete("category_list", "id" + "=" + item.getId(), null);
		// delete item in map table
		db.delete("category_stream_map", 
				"cat_id" + "=" + item.getId(), null);
		
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns null when both programName and guideId are empty or null, or when nothing matches. A
	 * non-empty programName takes precedence and ignores the guide and the day. Otherwise a
	 * dayOfWeek of zero or less returns every entry for the guide.
	 */
	public synchronized ArrayList<GuideInfo> getGuideInfos(String guideId, int dayOfWeek, String programName) {
		ArrayList<GuideInfo> guides = null;
		if((programName != null && programName.length() > 0) || (guideId != null && guideId.length() > 0)) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String where = null;
			if(programName != null && programName.length() > 0) {
				where = "program_name" + " LIKE " + DatabaseUtils.sqlEscapeString("%" + programName + "%");
			} else {
				if(dayOfWeek <= 0) {
					where = "guide_id" + "=" + DatabaseUtils.sqlEscapeString(guideId);
				} else {
					// one day starting at the given week day
					long lMin = Utils.getTimeFormWeekDay(dayOfWeek);
					// The range is [lMin, lMin + 1 day). For example,
					// lMin = 1000 gives start times 1000 to 86400999.
					long lMax = lMin + Constants.DAY_Millis;
					where = "guide_id" + "=" + DatabaseUtils.sqlEscapeString(guideId) + " AND " +
							"start_time" + " >= " + lMin + " AND " +
							"start_time" + " < " + lMax;
				}
			}
			// Results are ordered by start_time.
			Cursor cursor = db.query("guides",
					null, where, null, null, null, "start_time");
			if(!cursor.moveToFirst()) {
				cursor.close();
				return null;
			} else {
				guides = new ArrayList<GuideInfo>();
				do {
					GuideInfo guide = new GuideInfo();
					int index = cursor.getColumnIndex("start_time");
					guide.setStartTime(cursor.getLong(index));
					index = cursor.getColumnIndex("guide_id");
					guide.setGuideId(cursor.getString(index));
					index = cursor.getColumnIndex("program_name");
					guide.setProgramName(cursor.getString(index));
					index = cursor.getColumnIndex("description_id");
					guide.setProgramDescriptionId(cursor.getString(index));
					guides.add(guide);
				} while(cursor.moveToNext());
				cursor.close();
			}
		}
		return guides;
	}
	
	/**
	 * Only inserts, with no duplicate check, so saving the same entries twice stores them twice.
	 * Every row gets the guideId argument rather than an id from the entry.
	 */
	public synchronized void saveGuideInfos(String guideId, ArrayList<GuideInfo> guides) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		for(GuideInfo guide : guides) {
			ContentValues values = new ContentValues();
			values.put("guide_id", guideId);
			values.put("start_time", guide.getStartTime());
			values.put("program_name", guide.getProgramName());
			values.put("description_id", guide.getProgramDescriptionId());
			db.insert("guides", "guide_id", values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes entries whose start time is before the value Utils.getToday returns.
	 */
	public synchronized void deleteOldGuideInfos() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		long today = Utils.getToday();
		db.delete("guides", "start_time" + "<" + today, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Empties the guides table in one transaction.
	 */
	public synchronized void deleteAllGuides() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		db.delete("guides", null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
