/*
 * Adapts the platform MediaPlayer to the MediaPlayerBase interface by registering itself for seven
 * of its callbacks and turning both those callbacks and its own control calls into Message events
 * posted to one Handler set through setEventHandler. While playback runs, a timer task polls the
 * player once a second and posts progress and duration-change events. A state field is kept in
 * step by play, pause, stop and onCompletion. onError only raises a flag that the next
 * onCompletion reads, so the two together send a single error event. Control calls catch their
 * exceptions and print them instead of passing them on, and one shared instance is kept until
 * release clears it.
 */
package com.gartevel.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper class for MediaPlayer
 */
public class AndroidMediaPlayer implements MediaPlayerBase,
        OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        OnInfoListener, OnPreparedListener, OnSeekCompleteListener,
        OnVideoSizeChangedListener {
    private final static String TAG = "AndroidMediaPlayer";

    /**
     * Shared instance handed out by getInstance; release sets it back to null, so the next
     * getInstance call builds a fresh player.
     */
    private static MediaPlayerBase instance = null;
    private MediaPlayer mMediaPlayer = null;
    private Handler mEventHandler = null;

    /**
     * Last duration in ms sent to the handler; -1 means none has been sent yet, so the first poll
     * always reports a duration, even 0. onBufferingUpdate also treats a positive value as fully
     * buffered.
     */
    private int mLastMediaLength = -1;
    /**
     * Starts true and is only cleared, by onInfo; nothing in this class sets it back to true.
     */
    private boolean mIsSeekable = true;
    /**
     * getMediaState returns this only while the player is not actually playing.
     */
    private int mMediaState = MediaState.MediaState_NothingSpecial;

    /**
     * Set by onError and read then cleared by onCompletion, which picks the error or the
     * completion event from it.
     */
    private boolean mCompleteWithError = false;

    private Timer mTimer = null;
    /**
     * Runs on the Timer's own thread and reaches the receiver only through the Handler. A negative
     * duration is clamped to 0. Example: if the duration moves from 0 to 120000, one
     * DURATION_CHANGED with arg1 120000 is sent, followed by a PROGRESS_UPDATE on every tick.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mEventHandler != null
                    && mMediaPlayer.isPlaying()) {
                int time = mMediaPlayer.getCurrentPosition();
                int length = mMediaPlayer.getDuration();
                if (length < 0) {
                    length = 0;
                }
                if (length != mLastMediaLength) {
                    mLastMediaLength = length;
                    Message msg = new Message();
                    // media length changed
                    msg.what = MEDIA_PLAYER_DURATION_CHANGED;
                    msg.arg1 = length;
                    sendEvent(msg);
                }
                Message msgPos = new Message();
                // playback position
                msgPos.what = MEDIA_PLAYER_PROGRESS_UPDATE;
                msgPos.arg1 = time;
                sendEvent(msgPos);
            }
        }
    };

    /**
     * Every listener is this object, so all player callbacks end up in sendEvent.
     */
    public AndroidMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Synchronized so two threads calling it at once for the first time still get the same
     * instance.
     */
    synchronized public static MediaPlayerBase getInstance() {
        if (instance == null) {
            instance = new AndroidMediaPlayer();
        }
        return instance;
    }

    @Override
    public void play() {
        // An existing Timer is purged, which drops cancelled tasks; otherwise a new one is made.
        // The poll then starts at once and repeats every 1000 ms.
        try {
            mMediaPlayer.start();

            if (mTimer != null) {
                mTimer.purge();
            } else {
                mTimer = new Timer();
            }

            mTimer.schedule(mTimerTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sits in finally, so the state becomes playing and the PLAYING event is sent even
            // when start threw.
            mMediaState = MediaState.MediaState_Playing;
            Message msg = new Message();
            msg.what = MEDIA_PLAYER_STATE_PLAYING;
            sendEvent(msg);
        }
    }

    @Override
    public void pause() {
        try {
            // The state and the PAUSED event change only if pause did not throw.
            mMediaPlayer.pause();
            mMediaState = MediaState.MediaState_Paused;
            Message msg = new Message();
            msg.what = MEDIA_PLAYER_STATE_PAUSED;
            sendEvent(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop called");
        try {
            // The Timer is cancelled and dropped before the player stops so that polling ends, and
            // the next play creates a new Timer.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mMediaPlayer.stop();
            mMediaState = MediaState.MediaState_Stopped;
            Message msg = new Message();
            msg.what = MEDIA_PLAYER_STATE_STOPED;
            sendEvent(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepare() {
        try {
            // Blocking prepare; a failure is only printed and no event is sent.
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareAsync() {
        try {
            // If prepareAsync throws, an error and then a completion are simulated in that order,
            // so the flag set by onError makes onCompletion send MEDIA_PLAYER_ERROR.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mMediaPlayer, 0, 0);
            onCompletion(mMediaPlayer);
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(long ms) {
        try {
            // The position is narrowed to int ms, so values above Integer.MAX_VALUE do not survive
            // the cast.
            mMediaPlayer.seekTo((int) ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(String path) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }

        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        try {
            mMediaPlayer.setDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        try {
            mMediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        Log.d(TAG, "release called !");
        // Tears down the poll task, the Timer and the player, then clears the singleton; this
        // object should not be used afterwards.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = null;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;

        instance = null;
    }

    @Override
    public byte[] getThumbnailMediaInfo(MediaItem item, int i_width, int i_height) {
        // This backend produces no thumbnails.
        return null;
    }

    @Override
    public int getMediaState() {
        // The player's live playing flag takes precedence over the stored state.
        if (mMediaPlayer.isPlaying()) {
            return MediaState.MediaState_Playing;
        } else {
            return mMediaState;
        }
    }

    @Override
    public long getDuration() {
        // Reports 0 whenever the player is not playing, including while paused.
        return mMediaPlayer.isPlaying() ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public long getPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isSeekable() {
        return mIsSeekable;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * Track, subtitle, chapter, title and DVD features are not supported by this backend; from
     * here on such calls return -1 or do nothing.
     */
    @Override
    public int getAudioTrackCount() {
        return -1;
    }

    @Override
    public int getAudioTrack() {
        return -1;
    }

    @Override
    public void setAudioTrack(int index) {

    }

    @Override
    public void getAudioDescription(ArrayList<String> aStreams) {
    }

    @Override
    public int getSubtitleCount() {
        return -1;
    }

    @Override
    public int getSubtitle() {
        return -1;
    }

    @Override
    public void setSubtitle(int i_index) {

    }

    @Override
    public void getSubtitleDescription(ArrayList<String> aSubs) {

    }

    @Override
    public int setSubtitleFile(String subtitlePath) {
        return -1;
    }

    @Override
    public int setPlayerSettings(PlayerSettings settings) {
        return -1;
    }

    @Override
    public int selectDVDMenuButton(int i_x, int i_y) {
        return -1;
    }

    @Override
    public void setChapter(int chapter) {

    }

    @Override
    public int getChapter() {
        return -1;
    }

    @Override
    public int getChapterCount() {
        return -1;
    }

    @Override
    public int getChapterCountForTitle(int title) {
        return -1;
    }

    @Override
    public void setTitle(int title) {

    }

    @Override
    public int getTitle() {
        return -1;
    }

    @Override
    public int getTitleCount() {
        return -1;
    }

    @Override
    public void nextChapter() {

    }

    @Override
    public void previousChapter() {

    }

    @Override
    public void navigate(int navigateIndex) {

    }

    @Override
    public void setEventHandler(Handler eventHandler) {
        // Until this is set, sendEvent drops every event.
        mEventHandler = eventHandler;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Message msg = new Message();

        msg.what = MEDIA_PLAYER_VIDEO_SIZE_CHANGED;
        msg.arg1 = width;
        msg.arg2 = height;
        sendEvent(msg);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Message msg = new Message();

        msg.what = MEDIA_PLAYER_PREPARED;
        sendEvent(msg);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Once a stream reports that it is not seekable, isSeekable stays false.
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            mIsSeekable = false;
        }

        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets the platform call onCompletion afterwards, and that call turns the
        // flag into an error event.
        mCompleteWithError = true;
        Log.d(TAG, "Hardware decoder has error code " + what + " extra "
                + extra);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Message msg = new Message();
        // Example: onError followed by completion sends MEDIA_PLAYER_ERROR and resets the flag, so
        // a later clean completion sends MEDIA_PLAYER_COMPLETION.
        if (mCompleteWithError) {
            msg.what = MEDIA_PLAYER_ERROR;
        } else {
            msg.what = MEDIA_PLAYER_COMPLETION;
        }
        mCompleteWithError = false;
        mMediaState = MediaState.MediaState_Stopped;
        sendEvent(msg);
        Log.d(TAG, "Hardware decoder completion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Message msg = new Message();

        msg.what = MEDIA_PLAYER_BUFFERING_UPDATE;
        // Once the poller has seen a positive duration, every buffering update reports 100; e.g.
        // percent 40 with a duration of 120000 is sent as 100.
        msg.arg1 = mLastMediaLength > 0 ? 100 : percent;
        sendEvent(msg);
    }

    private void sendEvent(Message msg) {
        if (mEventHandler != null) {
            mEventHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean hasVideo() {
        // A video width above 0 counts as having a video track.
        return mMediaPlayer != null && mMediaPlayer.getVideoWidth() > 0;
    }

    @Override
    public void gotoDVDMenu(int navigation) {

    }

    /**
     * Audio channel and program features report 0 or do nothing, and download speed reports -1.
     */
    @Override
    public int getAudioChannel() {
        return 0;
    }

    @Override
    public void setAudioChannel(int index) {
    }

    @Override
    public void getAudioChannelDescription(ArrayList<String> aChannels) {
    }

    @Override
    public int getProgramCount() {
        return 0;
    }

    @Override
    public int getProgram() {
        return 0;
    }

    @Override
    public void setProgram(int index) {
    }

    @Override
    public void getProgramDescription(ArrayList<String> aPrograms) {
    }

    @Override
    public int getDownloadSpeed() {
        return -1;
    }

}
