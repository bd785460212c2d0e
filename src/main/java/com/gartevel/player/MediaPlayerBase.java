/*
 * Declares the operations a media player engine offers: choosing a source, preparing it,
 * controlling playback, selecting programs, titles, chapters, tracks and subtitles, navigating DVD
 * menus and applying settings. Event codes and DVD menu and navigation codes are shared constants.
 * The Handler passed to setEventHandler is the only event channel the interface declares. The
 * description methods return nothing and instead fill a list the caller passes in.
 */
package com.gartevel.player;

import android.os.Handler;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public interface MediaPlayerBase {
	/**
	 * Event codes in one block from 0x4001 to 0x4010, one value per event name.
	 */
	public static final int MEDIA_PLAYER_BUFFERING_UPDATE = 0x4001;
	public static final int MEDIA_PLAYER_COMPLETION = 0x4002;
	public static final int MEDIA_PLAYER_ERROR = 0x4003;
	public static final int MEDIA_PLAYER_INFO = 0x4004;
	public static final int MEDIA_PLAYER_PREPARED = 0x4005;
	public static final int MEDIA_PLAYER_PROGRESS_UPDATE = 0x4006;
	public static final int MEDIA_PLAYER_VIDEO_SIZE_CHANGED = 0x4007;
	public static final int MEDIA_PLAYER_STATE_PLAYING = 0x4008;
	public static final int MEDIA_PLAYER_STATE_PAUSED = 0x4009;
	public static final int MEDIA_PLAYER_STATE_STOPED = 0x400A;
	public static final int MEDIA_PLAYER_SEEKABLE_CHANGED = 0x400B;
	public static final int MEDIA_PLAYER_DURATION_CHANGED = 0x400C;
	public static final int MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED = 0x400D;
	public static final int MEDIA_PLAYER_READY = 0x400E;
	public static final int MEDIA_PLAYER_TITLE_CHANGED = 0x400F;
	public static final int MEDIA_PLAYER_BEFORE_DESTORY = 0x4010;

	/**
	 * Unlike the event codes these have no modifiers, but interface fields are public, static and
	 * final all the same.
	 */
	static final int DVD_MENU_ROOT = 0;
	static final int DVD_MENU_TITLE = 1;
	static final int DVD_MENU_CHAPTER = 2;
	static final int DVD_MENU_SUBTITLE = 3;
	static final int DVD_MENU_AUDIO = 4;
	static final int DVD_MENU_ANGLE = 5;
	static final int DVD_MENU_RESUME = 6;
	
	static final int DVD_NAV_ACTIVATE = 0;
	static final int DVD_NAV_UP = 1;
	static final int DVD_NAV_DOWN = 2;
	static final int DVD_NAV_LEFT = 3;
	static final int DVD_NAV_RIGHT = 4;
	
	/**
	 * Being nested in an interface, this class is implicitly public and static. Its fields get
	 * only Java's defaults, so the ints read 0, the boolean false and the strings null until they
	 * are filled in before setPlayerSettings.
	 */
	class PlayerSettings {
		public int mFontSize;
		public int mColor;
		public boolean mIsShow;
		public String mCharset;
		public String fontPath;
		public String subtitleLanguageCode;
		public String audioLanguageCode;
	}

	void release();

	void reset();

	void setDataSource(String path);
	
	int getProgramCount();
	int getProgram();
	void setProgram(int program);
	/**
	 * Fills the caller's list rather than returning one; the audio, channel and subtitle
	 * description methods follow the same pattern.
	 */
	void getProgramDescription(ArrayList<String> mProgramNames);
	
	int getTitleCount();
	int getTitle();
	void setTitle(int title);
	
	int getChapterCountForTitle(int title);
	int getChapterCount();
	int getChapter();
	void setChapter(int chapter);

	void play();

	void stop();

	void pause();

	boolean isPlaying();

	int getAudioTrackCount();
	int getAudioTrack();
	void setAudioTrack(int index);
	void getAudioDescription(ArrayList<String> mAudioNames);

	int getAudioChannel();
	void setAudioChannel(int index);
	void getAudioChannelDescription(ArrayList<String> mAudioChannelNames);
	
	int getSubtitleCount();
	int getSubtitle();
	void setSubtitle(int index);
	void getSubtitleDescription(ArrayList<String> mSubtitleNames);

	boolean hasVideo();
	boolean isSeekable();
	long getDuration();
	long getPosition();

	void seekTo(long pos);
	
	void previousChapter();
	void nextChapter();

	void setDisplay(SurfaceHolder mSurfaceHolder);
	void setEventHandler(Handler handler);
	byte[] getThumbnailMediaInfo( MediaItem mediaItem, int width, int height);
	int getDownloadSpeed();
	
	void prepare();
	void prepareAsync();
	
	int setSubtitleFile(String path);
	
	int getMediaState();
	
	void gotoDVDMenu( int dev_menu_id );
	void navigate( int navigate);
	int selectDVDMenuButton(int x, int y);
	
	int setPlayerSettings(PlayerSettings settings);
}
