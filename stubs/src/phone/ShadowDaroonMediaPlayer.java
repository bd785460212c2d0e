// Stand-in for the native player behind DaroonMediaPlayer (the codec package's dsplayer library,
// a media renderer that is not rebuilt here). It keeps the data source, the state, the length and
// the time, which runs on the main looper's clock while playing, and calls back onMediaEvent and
// setSurfaceSize the way the native code does. It decodes nothing: a source's length comes from
// Phone.mediaLength (its size at the stand-in bitrate); a source that cannot be opened fails.
// The class's own static initialiser runs: it loads the installed codec package's library, an
// empty shared library that the build compiles for this machine (pom.xml), so the load is real.
package phone;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.gartevel.player.Constants;
import com.gartevel.player.DaroonMediaPlayer;
import com.gartevel.player.MediaEvent;
import com.gartevel.player.MediaItem;
import com.gartevel.player.MediaState;
import com.gartevel.player.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(DaroonMediaPlayer.class)
public class ShadowDaroonMediaPlayer {
	// Event types of the native side, as DaroonMediaPlayer.onMediaEvent reads them.
	private static final int EVENT_OPENED = 3;
	private static final int EVENT_BUFFERING = 259;
	private static final int EVENT_PLAYING = 260;
	private static final int EVENT_PAUSED = 261;
	private static final int EVENT_STOPPED = 262;
	private static final int EVENT_END_REACHED = 265;
	private static final int EVENT_ERROR = 266;
	private static final int EVENT_TIME_CHANGED = 267;
	private static final int EVENT_LENGTH_CHANGED = 273;
	private static final int TICK_MS = 250;
	static final int VIDEO_WIDTH = 640;
	static final int VIDEO_HEIGHT = 360;

	@RealObject
	private DaroonMediaPlayer mReal;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Object> mConfig = new HashMap<String, Object>();
	private final ArrayList<String> mSubtitles = new ArrayList<String>();
	private String mPath = null;
	private int mState = MediaState.MediaState_NothingSpecial;
	private long mDuration = 0;
	private long mTime = 0;
	private long mPlayStartedAt = 0;
	private int mSubtitle = 0;
	private int mAudioTrack = 1;
	private int mTitle = 1;
	private int mChapter = 0;
	private String mOut = null;
	/** What a player streams out (":sout" option): output URL or file -> length of its source. */
	private static final HashMap<String, Long> sStreamedOut = new HashMap<String, Long>();

	static Long streamedOut(String url) {
		return sStreamedOut.get(url);
	}

	private final Runnable mTick = new Runnable() {
		public void run() {
			if (mState != MediaState.MediaState_Playing) {
				return;
			}
			long time = nativeGetTime();
			if (mDuration > 0 && time >= mDuration) {
				mTime = mDuration;
				mState = MediaState.MediaState_Ended;
				send(EVENT_TIME_CHANGED, mDuration, 0);
				send(EVENT_END_REACHED, 0, 0);
				return;
			}
			send(EVENT_TIME_CHANGED, time, 0);
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	private void send(int type, long value, float fraction) {
		MediaEvent event = new MediaEvent();
		event.eventType = type;
		event.longValue = value;
		event.intValue = (int) value;
		event.booleanValue = value != 0;
		event.floatValue = fraction;
		ReflectionHelpers.callInstanceMethod(mReal, "onMediaEvent",
				ReflectionHelpers.ClassParameter.from(MediaEvent.class, event));
	}

	static boolean isAudio(String path) {
		String lower = path.toLowerCase();
		for (String ext : Constants.mAudioFileFilter) {
			if (lower.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected void nativeCreate(boolean dropNetworkFrames) {
		mConfig.put("drop-late-frames", dropNetworkFrames);
	}

	@Implementation
	protected void nativeAttachSurface(Surface surface, DaroonMediaPlayer player) {
	}

	@Implementation
	protected void nativeDetachSurface() {
	}

	@Implementation
	protected void nativeRelease() {
		mHandler.removeCallbacksAndMessages(null);
		sStreamedOut.remove(mOut);
		mOut = null;
		mState = MediaState.MediaState_NothingSpecial;
		mPath = null;
	}

	/** With a ":sout" option the player re-streams the source at once, to a local RTSP URL or a file. */
	@Implementation
	protected void nativeSetDataSource(String path, String[] options) {
		mPath = path;
		mTime = 0;
		mDuration = 0;
		mSubtitles.clear();
		mState = MediaState.MediaState_NothingSpecial;
		sStreamedOut.remove(mOut);
		mOut = null;
		if (options != null && options.length > 0 && options[0].startsWith(":sout=")) {
			String sout = options[0];
			mOut = sout.contains("dst=") ? sout.replaceAll(".*dst=([^}]*)}.*", "$1")
					: sout.replaceAll(".*sdp=rtsp://([^}]*)}.*", "rtsp://127.0.0.1$1");
			nativePrepareAsync();
		}
	}

	@Implementation
	protected void nativePrepare() {
		nativePrepareAsync();
	}

	/** Opens the source on the looper, as the native side does on its own thread. */
	@Implementation
	protected void nativePrepareAsync() {
		mState = MediaState.MediaState_Opening;
		final String path = mPath;
		mHandler.post(new Runnable() {
			public void run() {
				long length = path == null ? -1 : Phone.mediaLength(path);
				if (length < 0) {
					mState = MediaState.MediaState_Error;
					send(EVENT_ERROR, 0, 0);
					return;
				}
				mDuration = length;
				// The native side reports buffering in percent.
				send(EVENT_BUFFERING, 0, 100f);
				if (mOut != null) {
					sStreamedOut.put(mOut, length);
					return;
				}
				send(EVENT_OPENED, 1, 0);
				send(EVENT_LENGTH_CHANGED, mDuration, 0);
				if (!isAudio(path)) {
					mReal.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
				}
			}
		});
	}

	@Implementation
	protected void nativePlay() {
		if (mState == MediaState.MediaState_Playing || mPath == null) {
			return;
		}
		if (mState == MediaState.MediaState_Ended) {
			mTime = 0;
		}
		mState = MediaState.MediaState_Playing;
		mPlayStartedAt = SystemClock.uptimeMillis();
		send(EVENT_PLAYING, 0, 0);
		send(EVENT_TIME_CHANGED, mTime, 0);
		mHandler.postDelayed(mTick, TICK_MS);
	}

	@Implementation
	protected void nativePause() {
		if (mState == MediaState.MediaState_Playing) {
			mTime = nativeGetTime();
			mHandler.removeCallbacks(mTick);
			mState = MediaState.MediaState_Paused;
			send(EVENT_PAUSED, 0, 0);
		}
	}

	@Implementation
	protected void nativeStop() {
		mHandler.removeCallbacksAndMessages(null);
		if (mPath != null && mState != MediaState.MediaState_Stopped) {
			mState = MediaState.MediaState_Stopped;
			mTime = 0;
			send(EVENT_STOPPED, 0, 0);
		}
	}

	@Implementation
	protected void nativeSeekTo(long msec) {
		nativeSetPosition(mDuration > 0 ? (float) msec / mDuration : 0);
	}

	@Implementation
	protected void nativeSetPosition(float position) {
		if (mDuration > 0) {
			mTime = (long) (position * mDuration);
			mPlayStartedAt = SystemClock.uptimeMillis();
			send(EVENT_TIME_CHANGED, mTime, 0);
		}
	}

	@Implementation
	protected float nativeGetPosition() {
		return mDuration > 0 ? (float) nativeGetTime() / mDuration : 0;
	}

	@Implementation
	protected int nativeGetMediaState() {
		return mState;
	}

	@Implementation
	protected long nativeGetDuration() {
		return mDuration;
	}

	@Implementation
	protected long nativeGetTime() {
		if (mState != MediaState.MediaState_Playing) {
			return mTime;
		}
		long time = mTime + SystemClock.uptimeMillis() - mPlayStartedAt;
		return mDuration > 0 ? Math.min(time, mDuration) : time;
	}

	@Implementation
	protected boolean nativeIsSeekable() {
		return mDuration > 0;
	}

	@Implementation
	protected boolean nativeIsPlaying() {
		return mState == MediaState.MediaState_Playing;
	}

	/** Media info and a picture of the first frame: a plain colour, one per source. */
	@Implementation
	protected byte[] nativeGetThumbnailMediaInfo(MediaItem item, int width, int height) {
		long length = Phone.mediaLength(item.getPath());
		if (length < 0) {
			return null;
		}
		item.setDuration(length);
		boolean audio = isAudio(item.getPath());
		TrackInfo sound = new TrackInfo(0, 0, TrackInfo.TRACK_TYPE_AUDIO, 0, 0, 2, 44100, 0);
		item.setTrackInfo(audio ? new TrackInfo[] { sound } : new TrackInfo[] {
				new TrackInfo(0, 1, TrackInfo.TRACK_TYPE_VIDEO, 0, 0, VIDEO_HEIGHT, VIDEO_WIDTH, 25), sound });
		if (audio) {
			return null;
		}
		int color = 0xFF000000 | (item.getPath().hashCode() & 0x7F7F7F);
		byte[] pixels = new byte[width * height * 4];
		for (int i = 0; i < pixels.length; i += 4) {
			pixels[i] = (byte) (color >> 16);
			pixels[i + 1] = (byte) (color >> 8);
			pixels[i + 2] = (byte) color;
			pixels[i + 3] = (byte) 0xFF;
		}
		return pixels;
	}

	@Implementation
	protected int nativeGetAudioTrackCount() {
		return mPath == null ? 0 : 2;
	}

	@Implementation
	protected int nativeGetAudioTrack() {
		return mAudioTrack;
	}

	@Implementation
	protected void nativeSetAudioTrack(int index) {
		mAudioTrack = index;
	}

	@Implementation
	protected void nativeGetAudioDescription(ArrayList<String> items) {
		items.add("Disable");
		items.add("Track 1 - [English]");
	}

	@Implementation
	protected int nativeGetAudioChannel() {
		return mConfig.containsKey("audio-channel") ? (Integer) mConfig.get("audio-channel") : 0;
	}

	@Implementation
	protected void nativeSetAudioChannel(int index) {
		mConfig.put("audio-channel", index);
	}

	@Implementation
	protected void nativeGetAudioChannelDescription(ArrayList<String> items) {
		items.add("Stereo");
		items.add("Left");
		items.add("Right");
	}

	@Implementation
	protected int nativeGetSubtitleCount() {
		return 1 + mSubtitles.size();
	}

	@Implementation
	protected int nativeGetSubtitle() {
		return mSubtitle;
	}

	@Implementation
	protected void nativeSetSubtitle(int index) {
		mSubtitle = index;
	}

	@Implementation
	protected void nativeGetSubtitleDescription(ArrayList<String> items) {
		items.add("Disable");
		for (String file : mSubtitles) {
			items.add(new File(file).getName());
		}
	}

	/** Adds a subtitle file as a track and shows it; fails (-1) for a file that is not there. */
	@Implementation
	protected int nativeSetSubtitleFile(String filePath) {
		if (filePath == null || !new File(filePath).isFile()) {
			return -1;
		}
		mSubtitles.add(filePath);
		mSubtitle = mSubtitles.size();
		return 0;
	}

	@Implementation
	protected void nativeSetInputString(String name, String value) {
		mConfig.put(name, value);
	}

	@Implementation
	protected int nativeSelectDVDMenuButton(int navIndex, int keyCode) {
		return 0;
	}

	@Implementation
	protected void nativeSetChapter(int index) {
		mChapter = index;
	}

	@Implementation
	protected int nativeGetChapter() {
		return mChapter;
	}

	@Implementation
	protected int nativeGetChapterCount() {
		return 1;
	}

	@Implementation
	protected int nativeGetChapterCountForTitle(int index) {
		return 1;
	}

	@Implementation
	protected void nativeSetTitle(int index) {
		mTitle = index;
	}

	@Implementation
	protected int nativeGetTitle() {
		return mTitle;
	}

	@Implementation
	protected int nativeGetTitleCount() {
		return 1;
	}

	@Implementation
	protected void nativeNextChapter() {
	}

	@Implementation
	protected void nativePreviousChapter() {
	}

	@Implementation
	protected void nativeNavigate(int index) {
	}

	@Implementation
	protected void nativeGotoDVDMenu(String menuName) {
		mConfig.put("dvd-menu", menuName);
	}

	@Implementation
	protected int nativeHasVideo() {
		return mPath != null && !isAudio(mPath) ? 1 : 0;
	}

	@Implementation
	protected void nativeGetCharsetList(ArrayList<String> codeList, ArrayList<String> titleList) {
		codeList.add("UTF-8");
		titleList.add("Unicode (UTF-8)");
	}

	@Implementation
	public void setStringConfig(String name, String value) {
		mConfig.put(name, value);
	}

	@Implementation
	public String getStringConfig(String name) {
		Object value = mConfig.get(name);
		return value instanceof String ? (String) value : null;
	}

	@Implementation
	public void setIntConfig(String name, int value) {
		mConfig.put(name, value);
	}

	@Implementation
	public int getIntConfig(String name) {
		Object value = mConfig.get(name);
		return value instanceof Integer ? (Integer) value : 0;
	}

	@Implementation
	protected int nativeGetProgramCount() {
		return 1;
	}

	@Implementation
	protected int nativeGetProgram() {
		return 0;
	}

	@Implementation
	protected void nativeSetProgram(int id) {
	}

	@Implementation
	protected void nativeGetProgramDescription(ArrayList<String> items) {
		items.add("Program 1");
	}

	/** KB a second coming in: the stand-in bitrate while a stream plays. */
	@Implementation
	protected int nativeGetInputBitrate() {
		return mState == MediaState.MediaState_Playing && mPath.contains("://") ? Phone.BYTES_PER_SECOND / 1000 : 0;
	}
}
