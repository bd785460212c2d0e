/*
 * Wraps a native media player behind MediaPlayerBase, and most public methods forward straight to
 * a matching native method. The native library is loaded in the static initializer, before any of
 * those methods can run. getInstance hands out a shared instance, which is created using the
 * drop-late-frames preference; release tears down the native side and clears that instance.
 * Playback events reach Java through onMediaEvent and setSurfaceSize, which turn them into Message
 * objects and post them to the Handler given by setEventHandler. Options from setOptions take
 * effect at setDataSource, and settings from setPlayerSettings are kept and reapplied on event
 * 271.
 */
package com.gartevel.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class DaroonMediaPlayer implements MediaPlayerBase
{
	private static final String TAG = "DaroonMediaPlayer";
	static
	{
		// Loads the native library from the full path that LibraryName.getLibPath() returns when
		// the class is first initialized, so the native methods below are bound before any
		// instance exists.
		System.load(LibraryName.getLibPath());
	}

	/**
	 * Option names passed as the name argument of setIntConfig and setStringConfig.
	 */
	public static final String PLAYER_FILE_CACHING = "file-caching";
	public static final String PLAYER_NETWORK_CACHING = "network-caching";
	public static final String PLAYER_TCP_CACHING = "tcp-caching";
	public static final String PLAYER_UDP_CACHING = "udp-caching";
	public static final String PLAYER_VIDEO_SHOW_TITLE = "video-title-show";
	public static final String PLAYER_SUBTITL_FONT_PATH = "freetype-font";
	public static final String PLAYER_SUBTITLE_CHARSET = "subsdec-encoding";
	public static final String PLAYER_SUBTITLE_SIZE = "freetype-fontsize";
	public static final String PLAYER_SUBTITLE_COLOR = "freetype-color";
	
	/**
	 * Menu names sent to the native side by gotoDVDMenu; the array position is the menuIndex the
	 * caller passes, so 0 is Root and 6 is Resume.
	 */
	private static final String[] DVD_MENU_NAME = {"Root", "Title", "Chapter", "Subtitle", "Audio", "Angle", "Resume"};
	
	/**
	 * Shared instance handed out by getInstance; release sets it back to null so that the next
	 * getInstance builds a new player and calls nativeCreate again.
	 */
	private static DaroonMediaPlayer instance = null;
	private int mPlayerInstance = 0;
	private int mMediaPlayerInstance = 0;
	/**
	 * Last video size and aspect ratio reported through setSurfaceSize.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mVideoAspectRatioNum = 0;
	private int mVideoAspectRatioDen = 0;
	/**
	 * Receives every message built by onMediaEvent and setSurfaceSize; while it is null, sendEvent
	 * drops those messages.
	 */
	private Handler mEventHandler  = null;
	/**
	 * Options given to nativeSetDataSource; they stay null until setOptions is called and are read
	 * only when setDataSource runs, so they must be set before it.
	 */
	private String[] mOptions = null;
	private PlayerSettings mPlayerSettings = null;
	
	/**
	 * Creates the player lazily on the first call; being synchronized, two threads racing on that
	 * first call cannot both construct a native player.
	 */
	public static synchronized MediaPlayerBase getInstance()
	{
		if (instance == null)
		{
			instance = new DaroonMediaPlayer();
		}
		
		return instance;
	}
	
	public DaroonMediaPlayer()
	{
		// Reads the drop-late-frames preference from the app's default SharedPreferences, treating
		// a missing key as false, and hands it to the native constructor.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.getAppContext());
		boolean dropNetworkFrames = prefs.getBoolean("pref_key_drop_late_frames", false);
		nativeCreate(dropNetworkFrames);
	}

	protected native void nativeCreate(boolean dropNetworkFrames);
	
	protected native void nativeAttachSurface(Surface surface, DaroonMediaPlayer player);
	
	protected native void nativeDetachSurface();

	protected native void nativeRelease();

	@Override
	public void release()
	{
		// Detaches the surface before the native player is released, then clears the singleton and
		// the handle fields.
		nativeDetachSurface();
		nativeRelease();
		instance = null;
		mPlayerInstance = 0;
		mMediaPlayerInstance = 0;
		Log.d("DaroonMediaPlayer", "release Instance");
	}

	protected native void nativePlay();
	
	@Override
	public void play()
	{
		nativePlay();
	}
	
	protected native void nativePause();
	
	@Override
	public void pause()
	{
		nativePause();
	}
	
	protected native void nativeStop();

	@Override
	public void stop()
	{
		nativeStop();
	}

	protected native void nativePrepare();
	
	@Override
	public void prepare()
	{
		nativePrepare();
	}

	protected native void nativePrepareAsync();
	
	@Override
	public void prepareAsync()
	{
		nativePrepareAsync();
	}

	protected native void nativeSeekTo(long msec);
	
	@Override
	public void seekTo(long time)
	{
		long duration = nativeGetDuration();
		// Times past the end are ignored, not clamped, and so is any seek while the duration is
		// still unknown.
		if (time > duration || duration == 0){
			Log.d(TAG, "Duration less than position "+duration+"<"+time);
			return;
		}
		// Converts the time into a fraction of the duration, which is what nativeSetPosition
		// takes; for example, 30000 of 120000 gives 0.25, and a time equal to the duration gives
		// 1.0.
		float position = (float)time/duration;
		nativeSetPosition(position);
	}
	
	protected native void nativeSetPosition(float position);
	
	protected native void nativeSetDataSource(String path, String[] options);

	@Override
	public void setDataSource(String path)
	{
		// Passes the current mOptions, which is null if setOptions was never called.
		nativeSetDataSource(path, mOptions);
	}

	protected native int nativeGetMediaState();
	
	@Override
	public int getMediaState()
	{
		return nativeGetMediaState();
	}

	
	public void setOptions(String[] options)
	{
		mOptions = options;
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void setDisplay(SurfaceHolder sh)
	{
		// Hands the native side the holder's Surface together with this player object.
		nativeAttachSurface(sh.getSurface(), this);
	}
	
	protected native long nativeGetDuration();
	
	@Override
	public long getDuration()
	{
		return nativeGetDuration();
	}
	
	protected native long nativeGetTime();
	
	@Override
	public long getPosition()
	{
		return nativeGetTime();
	}

	protected native boolean nativeIsSeekable();
	
	@Override
	public boolean isSeekable()
	{
		return nativeIsSeekable();
	}

	protected native boolean nativeIsPlaying();
	
	@Override
	public boolean isPlaying()
	{
		return nativeIsPlaying();
	}

	protected native byte[] nativeGetThumbnailMediaInfo(MediaItem item, int width, int height);
	
	@Override
	public byte[] getThumbnailMediaInfo(MediaItem media, int width, int height)
	{
		return nativeGetThumbnailMediaInfo(media, width, height);
	}
	
	protected native int nativeGetAudioTrackCount();
	
	@Override
	public int getAudioTrackCount()
	{
		return nativeGetAudioTrackCount();
	}

	protected native int nativeGetAudioTrack();
	
	@Override
	public int getAudioTrack()
	{
		return nativeGetAudioTrack();
	}
	
	protected native void nativeSetAudioTrack(int index);
	
	@Override
	public void setAudioTrack(int index)
	{
		nativeSetAudioTrack(index);
	}

	protected native void nativeGetAudioDescription(ArrayList<String> items);
	
	@Override
	public void getAudioDescription(ArrayList<String> items)
	{
		nativeGetAudioDescription(items);
	}

	protected native int nativeGetAudioChannel();
	
	@Override
	public int getAudioChannel()
	{
		return nativeGetAudioChannel();
	}
	
	protected native void nativeSetAudioChannel(int index);
	
	@Override
	public void setAudioChannel(int index)
	{
		nativeSetAudioChannel(index);
	}
	
	protected native void nativeGetAudioChannelDescription(ArrayList<String> items);
	@Override
	public void getAudioChannelDescription(ArrayList<String> items)
	{
		nativeGetAudioChannelDescription(items);
	}

	protected native int nativeGetSubtitleCount();
	
	@Override
	public int getSubtitleCount()
	{
		return nativeGetSubtitleCount();
	}
	
	protected native int nativeGetSubtitle();
	
	@Override
	public int getSubtitle()
	{
		return nativeGetSubtitle();
	}

	protected native void nativeSetSubtitle(int index);
	
	@Override
	public void setSubtitle(int index)
	{
		nativeSetSubtitle(index);
	}

	protected native void nativeGetSubtitleDescription(ArrayList<String> items);
	
	@Override
	public void getSubtitleDescription(ArrayList<String> items)
	{
		nativeGetSubtitleDescription(items);
	}

	protected native int nativeSetSubtitleFile(String filePath);
	
	@Override
	public int setSubtitleFile(String filePath)
	{
		return nativeSetSubtitleFile(filePath);
	}

	protected native void nativeSetInputString(String name, String value);
	
	@Override
	public int setPlayerSettings(PlayerSettings settings)
	{
		// Keeps the settings so onMediaEvent can reapply their language codes when event 271
		// arrives.
		mPlayerSettings = settings;
		setIntConfig(PLAYER_SUBTITLE_COLOR, settings.mColor);
		setIntConfig(PLAYER_SUBTITLE_SIZE, settings.mFontSize);
		setStringConfig(PLAYER_SUBTITLE_CHARSET, settings.mCharset);
		setStringConfig(PLAYER_SUBTITL_FONT_PATH, settings.fontPath);
		// Sets the title-display option to 0 every time, whatever the settings hold.
		setIntConfig(PLAYER_VIDEO_SHOW_TITLE, 0);
		// When the settings turn subtitles off, subtitle index 0 is selected.
		if(!settings.mIsShow)
			setSubtitle(0);
		nativeSetInputString("audio-language", settings.audioLanguageCode);
		nativeSetInputString("sub-language", settings.subtitleLanguageCode);
		// Always returns 0.
		return 0;
	}

	protected native int nativeSelectDVDMenuButton(int navIndex, int keyCode);
	
	@Override
	public int selectDVDMenuButton(int navIndex, int keyCode)
	{
		return nativeSelectDVDMenuButton(navIndex, keyCode);
	}
	
	protected native void nativeSetChapter(int index);
	
	@Override
	public void setChapter(int index)
	{
		nativeSetChapter(index);
	}
	
	protected native int nativeGetChapter();
	
	@Override
	public int getChapter()
	{
		return nativeGetChapter();
	}

	protected native int nativeGetChapterCount();
	
	@Override
	public int getChapterCount()
	{
		return nativeGetChapterCount();
	}
	
	protected native int nativeGetChapterCountForTitle(int index);
	
	@Override
	public int getChapterCountForTitle(int index)
	{
		return nativeGetChapterCountForTitle(index);
	}

	protected native void nativeSetTitle(int index);
	
	@Override
	public void setTitle(int index)
	{
		nativeSetTitle(index);
	}

	protected native int nativeGetTitle();
	
	@Override
	public int getTitle()
	{
		return nativeGetTitle();
	}
	
	protected native int nativeGetTitleCount();
	
	@Override
	public int getTitleCount()
	{
		return nativeGetTitleCount();
	}

	protected native void nativeNextChapter();
	
	@Override
	public void nextChapter()
	{
		nativeNextChapter();
	}
	
	protected native void nativePreviousChapter();
	
	@Override
	public void previousChapter()
	{
		nativePreviousChapter();
	}
	
	protected native void nativeNavigate(int index);
	
	@Override
	public void navigate(int index)
	{
		nativeNavigate(index);
	}

	protected native int nativeHasVideo();
	
	@Override
	public boolean hasVideo()
	{
		// A native count above zero means video; zero or a negative value gives false.
		int has = nativeHasVideo();
		return has > 0;
	}

	protected native void nativeGetCharsetList(ArrayList<String> codeList, ArrayList<String> titleList);
	
	public void getCharsetList(ArrayList<String> codeList, ArrayList<String> titleList)
	{
		nativeGetCharsetList(codeList, titleList);
	}
	
	public native void setStringConfig(String name, String value);
	
	public native String getStringConfig(String name);
	
	public native void setIntConfig(String name, int value);
	
	public native int getIntConfig(String name);
	
	/**
	 * Stores the new geometry, then posts two messages in a fixed order: aspect ratio first (arg1
	 * num, arg2 den), then size (arg1 width, arg2 height). Because both go to the same handler, it
	 * sees the ratio before the size.
	 */
	public void setSurfaceSize(int width, int height, int num, int den)
	{
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoAspectRatioNum = num;
		mVideoAspectRatioDen = den;
		
		Message msg1 = new Message();
		msg1.what = MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED;
		msg1.arg1 = num;
		msg1.arg2 = den;
		sendEvent(msg1);
		
		Message msg2 = new Message();
		msg2.what = MEDIA_PLAYER_VIDEO_SIZE_CHANGED;
		msg2.arg1 = width;
		msg2.arg2 = height;
		sendEvent(msg2);
	}
	
	// Called from native code; translates player events into handler messages
	private void onMediaEvent(MediaEvent event)
	{
		// Starts with what set to 0; event types not matched below keep that value and are still
		// posted.
		Message msg = new Message();
		msg.what = 0;
		
		switch (event.eventType)
		{
			// Type 3 carries a success flag: true becomes PREPARED and false becomes ERROR.
			case 3:
				if (event.booleanValue)
					msg.what = MEDIA_PLAYER_PREPARED;
				else
					msg.what = MEDIA_PLAYER_ERROR;
				break;
			// Types 258 and 259 both map to BUFFERING_UPDATE; 258 reports 0 percent, while 259
			// scales floatValue, so 0.456 becomes 45 because the int cast truncates.
			case 258:
				msg.what = MEDIA_PLAYER_BUFFERING_UPDATE;
				msg.arg1 = 0;
				break;
			case 259:
				msg.what = MEDIA_PLAYER_BUFFERING_UPDATE;
				int percent = (int)(event.floatValue * 100);
				msg.arg1 = percent;
				break;
			case 260:
				msg.what = MEDIA_PLAYER_STATE_PLAYING;
				break;
			case 261:
				msg.what = MEDIA_PLAYER_STATE_PAUSED;
				break;
			case 262:
				msg.what = MEDIA_PLAYER_STATE_STOPED;
				break;
			case 265:
				msg.what = MEDIA_PLAYER_COMPLETION;
				break;
			case 266:
				msg.what = MEDIA_PLAYER_ERROR;
				break;
			case 267:
				msg.what = MEDIA_PLAYER_PROGRESS_UPDATE;
				// The long is narrowed to int for arg1, which keeps the value exactly only while
				// it fits in an int.
				msg.arg1 = (int) event.longValue;
				break;
			case 269:
				msg.what = MEDIA_PLAYER_SEEKABLE_CHANGED;
				// Booleans travel as 1 or 0 in arg1.
				msg.arg1 = event.booleanValue?1:0;
				break;
			case 271:
				// Re-apply the preferred audio and subtitle languages
				nativeSetInputString("audio-language", mPlayerSettings.audioLanguageCode);
				nativeSetInputString("sub-language", mPlayerSettings.subtitleLanguageCode);
				msg.what = MEDIA_PLAYER_TITLE_CHANGED;
				msg.arg1 = event.intValue;
				break;
			case 273:
				msg.what = MEDIA_PLAYER_DURATION_CHANGED;
				// Same narrowing to int as the progress case.
				msg.arg1 = (int) event.longValue;
				break;
		}
		
		sendEvent(msg);
	}
	
	private void sendEvent(Message msg)
	{
		if (mEventHandler != null)
			mEventHandler.sendMessage(msg);
	}

	protected native float nativeGetPosition();

	@Override
	public void gotoDVDMenu(int menuIndex)
	{
		// menuIndex must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException before
		// the native call is made.
		nativeGotoDVDMenu(DVD_MENU_NAME[menuIndex]);
	}
	
	protected native void nativeGotoDVDMenu(String menuName);

	@Override
	public int getProgramCount()
	{
		return nativeGetProgramCount();
	}

	protected native int nativeGetProgramCount();
	
	@Override
	public int getProgram()
	{
		return nativeGetProgram();
	}

	protected native int nativeGetProgram();
	
	@Override
	public void setProgram(int id)
	{
		nativeSetProgram(id);
	}
	
	protected native void nativeSetProgram(int id);

	@Override
	public void getProgramDescription(ArrayList<String> items)
	{
		nativeGetProgramDescription(items);
	}
	
	protected native void nativeGetProgramDescription(ArrayList<String> items);

	@Override
	public int getDownloadSpeed()
	{
		// Reports the native input bitrate as the download speed, without conversion.
		return nativeGetInputBitrate();
	}
	
	protected native int nativeGetInputBitrate();

	@Override
	public void setEventHandler(Handler eventHandler)
	{
		mEventHandler = eventHandler;
	}
}
