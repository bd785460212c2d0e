/*
 * Maps file extensions and stream protocols to a player decoder mode, keeping one in-memory list.
 * The list is built from built-in defaults, overridden by values stored in the default
 * SharedPreferences under each type name, and written back by save. getDecodeMode derives the type
 * from a path, using the extension for absolute file paths or the URL scheme otherwise, and
 * returns the mode of the first matching entry. A single shared instance is created on demand by
 * getInstance.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DecodeModeManager
{
	public class MediaTypeDecodeMode
	{
		public MediaTypeDecodeMode(String type, int mode)
		{
			this.type = type;
			this.mode = mode;
		}
		public String type;
		public int mode;
	}
	
	private static DecodeModeManager instance = null;
	private ArrayList<MediaTypeDecodeMode> mMediaTypeDecodeModeList = new ArrayList<MediaTypeDecodeMode>();
    private Context mContext;
    // default decode modes for special types
    private HashMap<String, Integer> mDefaultDecodeMode = new HashMap<String, Integer>();

	/**
	 * The special defaults must be filled before initDecodeModeList runs, because it reads
	 * mDefaultDecodeMode for every type.
	 */
	public DecodeModeManager(Context context) {
		mContext = context;
		//Add to the list special protocols
		mDefaultDecodeMode.put("http", MediaPlayerManager.DECODER_MODE_SOFTWARE);
		mDefaultDecodeMode.put("m3u8", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmp", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmpe", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmpt", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
	    
	    // load decode mode list from preferences
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 	
	    initDecodeModeList(Constants.mVideoFileFilter, prefs, MediaPlayerManager.DECODER_MODE_AUTO, false);
	    initDecodeModeList(Constants.mAudioFileFilter, prefs, MediaPlayerManager.DECODER_MODE_AUTO, false);
	    // Stream protocols fall back to software mode instead of auto, unless a special default or
	    // a stored preference applies.
	    initDecodeModeList(Constants.mStreamProtocolPerfix, prefs, MediaPlayerManager.DECODER_MODE_SOFTWARE, false);
	}
	
	public static synchronized DecodeModeManager getInstance() {
	    if(instance == null) {
	    	instance = new DecodeModeManager(HomeActivity.getAppContext());
	    }
	    return instance;
	}
	
	/**
	 * The value is resolved in three steps: defaultVal, then any special default for the type,
	 * then, unless isDefault is set, the stored preference; e.g. "rtmp" with no stored value
	 * yields the compatible mode. With isDefault set the preferences are never read, which is why
	 * loadDefaultList passes null.
	 */
	private void initDecodeModeList(String[] filter, SharedPreferences perfs, int defaultVal, boolean isDefault) {
		for (int i=0; i<filter.length; ++i) {
			int value = defaultVal;
			// use the special default decode mode if one exists
			if(mDefaultDecodeMode.containsKey(filter[i]))
				value = mDefaultDecodeMode.get(filter[i]);
			
			if (!isDefault) {
				value = perfs.getInt(filter[i], value);
			}
			mMediaTypeDecodeModeList.add(new MediaTypeDecodeMode(filter[i], value));
		}
	}
	
	public void loadDefaultList() {
		// Resets the list to the built-in defaults in memory only; stored preferences stay
		// unchanged until save is called.
		mMediaTypeDecodeModeList.clear();
		initDecodeModeList(Constants.mVideoFileFilter, null, MediaPlayerManager.DECODER_MODE_AUTO, true);
	    initDecodeModeList(Constants.mAudioFileFilter, null, MediaPlayerManager.DECODER_MODE_AUTO, true);
	    initDecodeModeList(Constants.mStreamProtocolPerfix, null, MediaPlayerManager.DECODER_MODE_SOFTWARE, true);
	}
	
	public int getDecodeMode(String path) {
		// Stays 0 when no type can be derived or no entry in the list matches.
		int ret = 0;
		String extension = null;
		if (path.indexOf('/') == 0) {
			extension = Utils.getExtension(path);
		} else {
			int index = path.indexOf("://");
			if(index>0){
				extension = path.substring(0, index);
				// http streams pointing at m3u8 playlists use the m3u8 mode
				if(extension.contains("http") && path.contains("m3u8"))
					extension = "m3u8";
			}
		}
		if (extension != null) {
			for (Iterator<MediaTypeDecodeMode> iter = mMediaTypeDecodeModeList.iterator(); iter.hasNext();) {
				MediaTypeDecodeMode mode = iter.next();
				// Matching ignores case and the first match wins, so a type listed in more than
				// one filter gets the mode of its earliest entry.
				if (mode.type.equalsIgnoreCase(extension)) {
					ret = mode.mode;
					break;
				}
			}
		}
		return ret;
	}
	
	public ArrayList<MediaTypeDecodeMode> getDecodeModeList() {
		// Returns the live list, so callers can change entry modes directly and then persist them
		// with save.
		return mMediaTypeDecodeModeList; 
	}
	
	public void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    for (Iterator<MediaTypeDecodeMode> iter = mMediaTypeDecodeModeList.iterator(); iter.hasNext();) {
	    	MediaTypeDecodeMode mode = iter.next();
	    	// Each entry gets its own editor and synchronous commit, storing the mode as an int
	    	// keyed by the type name that the constructor reads back.
	    	SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt(mode.type, mode.mode);
	        editor.commit();
	    }
	}
}
