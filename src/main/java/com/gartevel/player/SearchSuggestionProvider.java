/*
 * Serves search suggestions from the local database. The static UriMatcher sorts incoming URIs
 * into a suggestion query or a shortcut refresh. For a suggestion query, query fetches rows
 * through the DatabaseAdapter singleton and copies them into a MatrixCursor laid out with the
 * columns SearchManager expects. Insert, update, delete and getType change nothing and return 0 or
 * null, so the provider is read-only.
 */
package com.gartevel.player;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class SearchSuggestionProvider extends ContentProvider {
	public final static String AUTHORITY = 
			"com.gartevel.player.search.suggestion";
	
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;

	/**
	 * Built once when the class loads. Each path maps to the same code with and without a trailing
	 * segment, so a URI that carries the typed text after the suggest path still matches.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * The name fills both the displayed text and the query column, so picking a suggestion
	 * searches for exactly that name.
	 */
	private final static String[] COLUMNS = new String[] { 
		"_id", 
		SearchManager.SUGGEST_COLUMN_TEXT_1,
	    SearchManager.SUGGEST_COLUMN_QUERY
	};
	
	private DatabaseAdapter mDatabase = null;
	
    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 
        		SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + 
        		"/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, 
        		SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + 
        		"/*", SHORTCUT_REFRESH);
        return matcher;
    }

    @Override
	public String getType(Uri uri) {
		return null;
	}

    @Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

    @Override
	public boolean onCreate() {
		return true;
	}

    @Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor;
        mDatabase = DatabaseAdapter.getInstance();
        
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                final String[] items = new String[] { 
                	 "_id",
                	 "name" 
                };
                
                // Relies on the search text being in selectionArgs[0], so callers must pass at
                // least one selection argument.
                Cursor temp = mDatabase.getSuggestion(selectionArgs[0], items);
                
                // convert the structure
                cursor = new MatrixCursor(COLUMNS);
                int idIndex; 
                int nameIndex;
                
    			if (temp.moveToFirst()) {
    				do {
    					idIndex = temp.getColumnIndex("_id");
    					// Rows are copied one by one into a cursor with the suggestion column
    					// layout. The integer id is turned into text because every row is added as
    					// a String array, and the source cursor is closed once everything is
    					// copied.
    					String id = Integer.toString(temp.getInt(idIndex));
    	                nameIndex = temp.getColumnIndex("name");
    	                String name = temp.getString(nameIndex);
    	                
    	                cursor.addRow(new String[] { id, name, name });
    				} while (temp.moveToNext());
    			}
    			temp.close();

                break;
            }
            case SHORTCUT_REFRESH: {
            	cursor = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return cursor;
	}

    @Override
	public int update(Uri uri, ContentValues values, String selection, 
			String[] selectionArgs) {
		return 0;
	}

    @Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
