/*
 * Supplies search suggestions for guide program names to the Android search framework. A
 * suggestion query takes the typed keyword from selectionArgs[0] and asks DatabaseAdapter for
 * matching rows. Each row's rowid and program_name are then copied into a MatrixCursor that uses
 * the framework's suggestion columns. Shortcut-refresh URIs are matched but return null, and the
 * insert, update and delete methods change nothing.
 */
package com.gartevel.player;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class GuideInfoSearchSuggestionProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.gartevel.player.search.suggestion.guide";

	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;

	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * Column order must match the three-element rows built in query: the id, the displayed text,
	 * then the query string that is submitted when the suggestion is chosen.
	 */
	private static final String[] COLUMNS = 
	{ 
		BaseColumns._ID, 
		SearchManager.SUGGEST_COLUMN_TEXT_1, 
		SearchManager.SUGGEST_COLUMN_QUERY 
	};
		
    private DatabaseAdapter mDatabase = null;

    private static UriMatcher buildUriMatcher() 
    {
    	UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    	
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 	SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        
        return matcher;
    }

	@Override
    public boolean onCreate() 
	{
        return true;
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) 
    {
        return 0;
	}

    @Override
	public String getType(Uri arg0) 
    {
        return null;
	}

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) 
    {
        return null;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
    	Cursor result = null;
    	String keyword = "";
    	
        // The adapter is fetched on every query because onCreate does no setup.
        mDatabase = DatabaseAdapter.getInstance();

        switch (sURIMatcher.match(uri)) 
        {
	        case SEARCH_SUGGEST:
        	{
	        	final String[] TABLE_COLUMNS = 
	    		{ 
	    			"rowid", "program_name" 
	    		};
	        	
	        	keyword = selectionArgs[0];
	        	// A null or empty keyword skips the lookup, so result stays null and no
	        	// suggestions are returned.
	        	if (keyword != null && keyword.length() > 0)
	        	{
		            Cursor cr = mDatabase.getGuideSuggestion(keyword, TABLE_COLUMNS);
		            MatrixCursor cursor = new MatrixCursor(COLUMNS);
		            
		            if (cr.moveToFirst()) 
		            {
		                do 
		                {
		                    String row[] = new String[3];
		                    int column_index = 0;
		                    
		                    column_index = cr.getColumnIndex("rowid");
		                    // The rowid is turned into a String because every row given to this
		                    // MatrixCursor is a String array.
		                    row[0] = Integer.toString(cr.getInt(column_index));
		                    
		                    column_index = cr.getColumnIndex("program_name");
		                    row[1] = cr.getString(column_index);
		                    // The program name fills both the display column and the intent query
		                    // column, so choosing a suggestion searches for exactly the text
		                    // shown.
		                    row[2] = cr.getString(column_index);
		                    
		                    cursor.addRow(row);
		                }
		                while (cr.moveToNext());
		            }   
		            
		            // The database cursor is closed once its rows are copied; the caller only
		            // receives the MatrixCursor.
		            cr.close();
		            result = cursor;
	        	}
	            
	            break;
        	}
	        
	        case SHORTCUT_REFRESH:
	            // Shortcut refresh returns null, which means no refreshed shortcut data.
	            break;
	        
	        default:
	            // Any URI outside the four registered patterns is rejected rather than answered
	            // with an empty cursor.
	            throw new IllegalArgumentException("Unknown URL " + uri);
	        
        }
        
        return result;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2,
    		String[] arg3) {
        return 0;
    }
}
