/*
 * Acts as a single MediaPlayerBase front that picks a concrete player by decoder mode, shows the
 * SurfaceView that player draws on, and relays its events to one outside handler.
 * createMediaPlayer releases the old player and resolves the mode. It then either builds the new
 * player at once or starts a thread that waits on mPrepairCond until surfaceChanged marks the
 * surface ready and posts SURFACE_READY, so createMediaPlayer_l runs on the internal handler. In
 * compatible mode a network stream first goes through a MediaTranscoder and the player opens its
 * output. Most other methods delegate to the current player and return a fixed default when there
 * is none.
 */
package com.gartevel.player;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also registers itself as the SurfaceHolder callback on whichever holder is current, so the
 * surface lifecycle drives player creation and teardown.
 */
public class MediaPlayerManager implements MediaPlayerBase, SurfaceHolder.Callback
{
    private static final String TAG = "MediaPlayerManager";
    
    /**
     * An AUTO passed to createMediaPlayer is replaced by the mode DecodeModeManager gives for the
     * path; if that is still AUTO, it becomes SOFTWARE or HARDWARE by media type. HARDWARE and
     * COMPATIBLE both use AndroidMediaPlayer, and SOFTWARE uses one of the two software players.
     */
    public final static int DECODER_MODE_AUTO           = 0;
    public final static int DECODER_MODE_HARDWARE       = 1;
    public final static int DECODER_MODE_SOFTWARE       = 2;
    public final static int DECODER_MODE_COMPATIBLE     = 3;
    
    /**
     * Internal message codes handled by mEventHanderInteral, in the same switch as the
     * MEDIA_PLAYER_* codes it forwards.
     */
    private final static int SURFACE_CREATED_CHANGED = 0x1001;
    private final static int SURFACE_READY = 0x1002;
    private final static int SURFACE_DESTROYED = 0x1003;
    
    private int         mDecoderMode = DECODER_MODE_AUTO;
    /**
     * Null before the first createMediaPlayer and after destroyMediaPlayer; every delegating
     * method checks it for null.
     */
    private MediaPlayerBase mMediaPlayer = null;
    /**
     * Built with new Handler() during construction, so it runs on the looper of the thread that
     * first calls getInstance.
     */
    private Handler     mEventHanderInteral = null;
    /**
     * Outside receiver set by setEventHandler; sendEvent drops events while it is null.
     */
    private Handler     mEventHanderOutter = null;
    /**
     * Holder of the visible SurfaceView for the current mode; surfaceDestroyed acts only on events
     * from this holder.
     */
    private SurfaceHolder mCurrentHolder = null;
    private SurfaceView mSurfaceViewDefault = null;
    private SurfaceView mSurfaceViewDaroon = null;
    private MediaItem   mCurrentMediaItem = null;
    private boolean     mIsV5List = false;
    /**
     * Set under mPrepairLock by the SURFACE_CREATED_CHANGED case and cleared by
     * destroyMediaPlayer; the waiting thread reads it under the same lock.
     */
    private boolean     mVideoSurfaceReady = false;
    private ReentrantLock mPrepairLock = new ReentrantLock();
    private Condition   mPrepairCond = mPrepairLock.newCondition();
    private Thread      mPrepairThread = null;
    /**
     * True once MEDIA_PLAYER_READY has gone out for the current source.
     */
    private boolean     mPlayerReadySent = false;
    /**
     * -1 means no previous mode, so the next createMediaPlayer waits for a surface;
     * resetDecodeFlags puts it back to -1.
     */
    private int         mLastDecoderMode = -1;
    /**
     * Kept across player rebuilds and applied by createMediaPlayer_l to each new player.
     */
    private PlayerSettings mSubtitleSettings = null;
    /**
     * Both start at 0, so getTitle and getChapter return 0 when no player exists and none was
     * saved yet.
     */
    private int           mLastTitle = 0;
    private int           mLastChapter = 0;
    private MediaTranscoder mTranscoder = null;
    /**
     * Set by the transcoder handler when its buffering update reaches 10000 and cleared by
     * destroyMediaPlayer; createMediaPlayer_l uses it to choose between starting the transcoder
     * and opening its output.
     */
    private boolean       mTranscoderReady = false;
    
    /** Static utility class for this Singleton */
    static class MediaPlpayManagerHolder
    {
        /** The Singleton instance */
        private static MediaPlayerManager instance = new MediaPlayerManager();
    }
     
    /**
     * Field initializers, including mMediaTranscoderEventHandler, run before initEvents, so both
     * handlers bind to the same thread's looper.
     */
    private MediaPlayerManager()
    {
        initEvents();
    }

    /** @return the single instance of this class */
    public synchronized static MediaPlayerManager getInstance()
    {
        // The holder class is initialised on first access, which is when the instance and its
        // handlers are built.
        return MediaPlpayManagerHolder.instance;
    }
    
    /**
     * setMediaItem and both setSurfaceView calls must come first: the AUTO path reads
     * mCurrentMediaItem, and every mode dereferences both surface views. Example: decodeMode AUTO,
     * DecodeModeManager returns AUTO, the item is a DVD, so the mode becomes SOFTWARE. Then
     * DaroonMediaPlayer, or V5ListMediaPlayer when isV5List is set, draws on the Daroon view,
     * which is made visible while the default view is set to GONE.
     */
    public void createMediaPlayer(int decodeMode, boolean isV5List)
    {      
        // When a player existed, this also clears mVideoSurfaceReady, interrupts any thread still
        // waiting from an earlier call and drops a queued SURFACE_READY.
        release();
        mIsV5List = isV5List;
        mDecoderMode = decodeMode;       
        if (mDecoderMode == DECODER_MODE_SOFTWARE)
        {
            Log.d(TAG, "Force use soft-decode mode");
        }
        else if (mDecoderMode == DECODER_MODE_HARDWARE)
        {
            Log.d(TAG, "Force use hardware-decode mode");
        }                
        else if (mDecoderMode == DECODER_MODE_COMPATIBLE)
        {
            Log.d(TAG, "Force use compatible-decode mode");
        }
        else
        {
            // Only this branch consults DecodeModeManager; a forced mode skips it.
            mDecoderMode = DecodeModeManager.getInstance().getDecodeMode(mCurrentMediaItem.getPath());
            switch (mDecoderMode)
            {
                case DECODER_MODE_AUTO:
                    // media type 2 is decoded in software
                    if (mCurrentMediaItem.getMediaType() == MediaItem.MEDIA_TYPE_DVD)
                    {
                        mDecoderMode = DECODER_MODE_SOFTWARE;
                    }
                    else
                    {
                        mDecoderMode = DECODER_MODE_HARDWARE;
                    }
                    break;
            }
            Log.d(TAG, "Use decoding mode "+String.valueOf(mDecoderMode));  
        }
                    
        if (mDecoderMode == DECODER_MODE_SOFTWARE)
        {
            if (mIsV5List)
            {
                mMediaPlayer = V5ListMediaPlayer.getInstance();
            }
            else
            {
                mMediaPlayer = DaroonMediaPlayer.getInstance();
            }
        }
        else
        {
            mMediaPlayer = AndroidMediaPlayer.getInstance();
        }
        
        // Software players draw on the Daroon view; HARDWARE and COMPATIBLE share the default
        // view.
        mCurrentHolder = mDecoderMode == DECODER_MODE_SOFTWARE ? mSurfaceViewDaroon.getHolder()
                : mSurfaceViewDefault.getHolder();
        
        // destroyMediaPlayer removes this registration again when the player is torn down.
        mCurrentHolder.addCallback(this);
        
        // Software output uses a normal RGB_565 surface and hardware output uses push buffers with
        // an opaque format. The holder check in surfaceDestroyed keeps events from the other
        // holder from tearing the player down.
        if (mDecoderMode == DECODER_MODE_SOFTWARE)
        {
            mSurfaceViewDefault.setVisibility(View.GONE);
            mSurfaceViewDaroon.setVisibility(View.VISIBLE);
            mCurrentHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            mCurrentHolder.setFormat(PixelFormat.RGB_565);
        }
        else
        {
            mSurfaceViewDefault.setVisibility(View.VISIBLE);
            mSurfaceViewDaroon.setVisibility(View.GONE);
            mCurrentHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCurrentHolder.setFormat(PixelFormat.OPAQUE);
        }
        
        // Example: last HARDWARE (1), now COMPATIBLE (3): both hardware-like, so the player is
        // built at once on the caller's thread with no surface wait. Last SOFTWARE and now
        // HARDWARE, or last -1 after a reset: a waiting thread is started instead.
        if (isSameMode(mLastDecoderMode, mDecoderMode) && mLastDecoderMode != -1)
        {
            Log.d(TAG, "It is same mode, create media player!");
            createMediaPlayer_l();
        }
        else
        {
            // The thread blocks only until the SURFACE_CREATED_CHANGED case sets
            // mVideoSurfaceReady and signals mPrepairCond; destroyMediaPlayer interrupts it if
            // teardown comes first.
            mPrepairThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    mPrepairLock.lock();
                    try {
                        // The loop guards against spurious wakeups; an interrupt (the player was
                        // destroyed) ends the thread.
                        while(mVideoSurfaceReady == false)
                        {
                            Log.d(TAG, "Waiting video surface ready!");
                            // await gives up mPrepairLock while waiting, which lets the
                            // SURFACE_CREATED_CHANGED case take the lock to set the flag and
                            // signal.
                            mPrepairCond.await();
                        }
                    }catch(InterruptedException ie) {
                        return;
                    }
                    finally {
                        mPrepairLock.unlock();
                    }
                    Log.d(TAG, "Video surface is ready, sendMessage SURFACE_READY now");
                    // create media player
                    Message msg = new Message();
                    msg.what = SURFACE_READY;
                    // Posted, so the player is built on the handler's thread, as it is released.
                    mEventHanderInteral.sendMessage(msg);
                }
            });
            
            mPrepairThread.start();
        }
        // Recorded after the choice so the next call compares against it; the hardware-to-software
        // fallback on error updates it too.
        mLastDecoderMode = mDecoderMode;
    }
    
    /**
     * True when both modes are hardware-like or neither is, since XOR is true only on a mismatch;
     * -1 and AUTO count as not hardware, like SOFTWARE.
     */
    private boolean isSameMode(int mode1, int mode2)
    {
        boolean isHardware1 = isHardwareMode(mode1);
        boolean isHardware2 = isHardwareMode(mode2);
        return !(isHardware1 ^ isHardware2);
    }
    
    private boolean isHardwareMode(int mode)
    {
        return (mode == DECODER_MODE_HARDWARE || mode == DECODER_MODE_COMPATIBLE);
    }
    
    private void createMediaPlayer_l()
    {
        Log.d(TAG, "call createMediaPlayer_l");
        String path = mCurrentMediaItem.getPath();
        if (mDecoderMode == DECODER_MODE_COMPATIBLE && isSupportCompatibleMode(path))
        {
            if (!mTranscoderReady)
            {
                createTranscoder(path);
                return;//wait for transcoder ready,then will call createMediaPlayer_l again
            }
            else
            {
                path = mTranscoder.getOutUrl();
            }
        }
        
        // Cleared so the first positive duration of the new source produces one ready event
        // (MEDIA_PLAYER_READY).
        mPlayerReadySent = false;
        // reset clears whatever source the reused player instance held; all setup comes before
        // prepareAsync, so its events reach mEventHanderInteral and frames reach the current
        // holder.
        mMediaPlayer.reset();
        mMediaPlayer.setEventHandler(mEventHanderInteral);
        mMediaPlayer.setDisplay(mCurrentHolder);
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.setPlayerSettings(mSubtitleSettings);
        mMediaPlayer.prepareAsync();
    }
    
    /**
     * Replaces any earlier transcoder; the handler is set before create because create passes it
     * on to the transcoder's player.
     */
    private String createTranscoder(String url)
    {
        destoryTranscoder();
        mTranscoder = new MediaTranscoder();
        mTranscoder.setEventHander(mMediaTranscoderEventHandler);
        mTranscoder.create(url);
        return mTranscoder.getOutUrl();
    }
    
    /**
     * Plain substring test, so the scheme may appear anywhere in the path; other paths play the
     * source directly even in COMPATIBLE mode.
     */
    private boolean isSupportCompatibleMode(String path)
    {
        return path.contains("http://") || path.contains("rtmp://") || path.contains("rtmpe://");
    }
    
    /**
     * Does nothing when no transcoder exists, so repeated calls are harmless.
     */
    private void destoryTranscoder()
    {
        if (mTranscoder != null)
        {
            mTranscoder.release();
            mTranscoder = null;
        }
    }
    
    /**
     * Must be set before createMediaPlayer, which reads its path and media type.
     */
    public void setMediaItem(MediaItem item)
    {
        mCurrentMediaItem = item;
    }
    
    public int getDecodeMode()
    {
        return mDecoderMode;
    }
    
    /**
     * The callback is removed first so no surface event reaches a player being released, then stop
     * precedes release. The waiting thread is interrupted and a queued SURFACE_READY removed so no
     * creation runs after teardown. The transcoder is released even when no player exists.
     */
    private void destroyMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            Log.d(TAG, "destroyMediaPlayer");
            if (mCurrentHolder != null)
            {
                mCurrentHolder.removeCallback(this);
            }
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mVideoSurfaceReady = false;
            if (mPrepairThread != null)
            {
                mPrepairThread.interrupt();
            }
            mPrepairThread = null;
            mEventHanderInteral.removeMessages(SURFACE_READY);
            mTranscoderReady = false;
            //destroyMediaPlayer would be called when engine is error,so need destroy transcoder
        }
        destoryTranscoder();
    }
    
    private void initEvents()
    {
        // Forwarded events are copies because a Message delivered through a Handler is recycled
        // after handling and cannot be sent again.
        mEventHanderInteral = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    // Reached synchronously from surfaceChanged through dispatchMessage, so it
                    // runs on the surface callback thread rather than through the queue.
                    case SURFACE_CREATED_CHANGED:
                    {
                        try
                        {
                            mPrepairLock.lock();
                            mVideoSurfaceReady = true;
                            // The flag stays true after the signal, so a thread that starts
                            // waiting later passes at once.
                            mPrepairCond.signal();
                        }
                        finally
                        {
                            mPrepairLock.unlock();
                        }
                        break;
                    }
                    case SURFACE_READY:
                    {
                        createMediaPlayer_l();
                        break;
                    }
                    // Title and chapter are saved before the player is destroyed, so getTitle and
                    // getChapter still answer afterwards. MEDIA_PLAYER_BEFORE_DESTORY goes out before teardown.
                    case SURFACE_DESTROYED:
                    {
                        Log.d(TAG, "Surface destroyed, clean some flags!");
                        // Resetting mLastDecoderMode makes the next createMediaPlayer wait for a
                        // new surface instead of building at once.
                        resetDecodeFlags();
                        mLastTitle = mMediaPlayer.getTitle();
                        mLastChapter = mMediaPlayer.getChapter();
                        Message newMsg = new Message();
                        newMsg.what = MEDIA_PLAYER_BEFORE_DESTORY;
                        sendEvent(newMsg);
                        destroyMediaPlayer();
                        break;
                    }
                    case MEDIA_PLAYER_ERROR:
                    {
                        // A hardware failure is retried in SOFTWARE mode; since that is not
                        // hardware, a second failure goes to the outside handler instead of
                        // looping.
                        if (isHardwareDecoder())
                        {
                            Log.d(TAG, "Hardware decoder is failed. Try use software decoder");
                            createMediaPlayer(DECODER_MODE_SOFTWARE, mIsV5List);
                        }
                        else
                        {
                            Log.d(TAG, "Software decoder is failed:(");
                            Message newMsg = new Message();
                            newMsg.copyFrom(msg);
                            sendEvent(newMsg);
                        }
                        break;
                    }
                    case MEDIA_PLAYER_BUFFERING_UPDATE:
                    {
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        if (mDecoderMode == DECODER_MODE_COMPATIBLE)
                        {
                            // Example: arg1 40 becomes 50 + 20 = 70, so for non-negative input the
                            // player's updates land at 50 or above, while the transcoder handler
                            // sends halved raw values.
                            newMsg.arg1 = 50 + newMsg.arg1 / 2;
                        }
                        sendEvent(newMsg);
                        break;
                    }
                    case MEDIA_PLAYER_DURATION_CHANGED:
                    {
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        sendEvent(newMsg);
                        // Forwarded every time, but MEDIA_PLAYER_READY goes out only once per
                        // prepare and only after a duration above zero.
                        if (!mPlayerReadySent && msg.arg1 > 0)//Hit a match for duration
                        {
                            mPlayerReadySent = true;
                            Log.d(TAG, "++++send MEDIA_PLAYER_READY message");
                            Message ce = new Message();
                            ce.what = MEDIA_PLAYER_READY;
                            sendEvent(ce);
                        }
                        else if (mPlayerReadySent)
                        {
                            Log.d(TAG, "-----MEDIA_PLAYER_READY was sent, ignore it!");
                        }
                        else
                        {
                            Log.d(TAG, "-----Are you kind me? the duration is "+msg.arg1);
                        }
                    
                        break;
                    }
                    default:
                    {
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        sendEvent(newMsg);
                        break;
                    }
                }
            }
        };
    }
    
    /**
     * Matches the exact class name, so only AndroidMediaPlayer itself counts, and a null player
     * counts as not hardware.
     */
    private boolean isHardwareDecoder()
    {
        boolean bFlag = false;
        if (mMediaPlayer != null)
        {
            bFlag = (mMediaPlayer.getClass().getName().equals(AndroidMediaPlayer.class.getName()));
        }
        return bFlag;
    }
        
    @Override
    public void setEventHandler(Handler handler)
    {
        mEventHanderOutter = handler;
    }
    
    /**
     * Drops the event when no outside handler is set.
     */
    private void sendEvent(Message ev)
    {
        if (mEventHanderOutter != null)
        {
            mEventHanderOutter.sendMessage(ev);
        }
    }
    
    @Override
    public void play() 
    {        
        if (mMediaPlayer != null)
        {
            mMediaPlayer.play();
        }
    }
        
    @Override
    public void pause() 
    {        
        if (mMediaPlayer != null)
        {
            mMediaPlayer.pause();
        }
    }
        
    @Override
    public void stop() 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
        }
    }
        
    @Override
    public void prepare() 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.prepare();
        }
    }
        
    @Override
    public void prepareAsync() 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.prepareAsync();
        }
    }
         
    @Override
    public void seekTo(long positon) 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.seekTo(positon);
        }
    }
        
    @Override
    public void setDataSource(String path) 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setDataSource(path);
        }
    }
        
    /**
     * The manager sets the display itself from mCurrentHolder in createMediaPlayer_l and
     * surfaceChanged, so holders passed in here are ignored.
     */
    @Override
    public void setDisplay(SurfaceHolder current)
    {
        //do nothing
    }
        
    @Override
    public void reset() 
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.reset();
        }
    }
        
    /**
     * The same teardown runs on surface destruction and at the start of createMediaPlayer.
     */
    @Override
    public void release() 
    {
        destroyMediaPlayer();
    }
    
    @Override
    public int getMediaState()
    {
        // -1 when no player exists, outside the MediaState codes 0 to 7.
        int state = -1;
        if (mMediaPlayer != null)
        {
            state = mMediaPlayer.getMediaState();
        }
        
        return state;
    }
    
    @Override
    public long getDuration()
    {
        long duration = -1;
        if (mMediaPlayer != null)
        {
            duration = mMediaPlayer.getDuration();
        }
        return duration;
    }
    
    @Override
    public long getPosition()
    {
        long position = -1;
        if (mMediaPlayer != null)
        {
            position = mMediaPlayer.getPosition();
        }
        
        return position;
    }

    @Override
    public boolean isSeekable()
    {
        boolean seekable = false;
        if (mMediaPlayer != null)
        {
            seekable = mMediaPlayer.isSeekable();
        }
        return seekable;
    }

    @Override
    public boolean isPlaying()
    {
        boolean playing = false;
        if (mMediaPlayer != null)
        {
            playing = mMediaPlayer.isPlaying();
        }
        return playing;
    }

    @Override
    public byte[] getThumbnailMediaInfo(MediaItem item, int i_width,
            int i_height)
    {
        byte[] data = null;
        if (mMediaPlayer != null)
        {
            data = mMediaPlayer.getThumbnailMediaInfo(item, i_width, i_height);
        }
        return data;
    }

    @Override
    public int getAudioTrackCount()
    {
        int count = -1;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getAudioTrackCount();
        }
        return count;
    }

    @Override
    public int getAudioTrack()
    {
        int trackIndex = -1;
        if (mMediaPlayer != null)
        {
            trackIndex = mMediaPlayer.getAudioTrack();
        }
        return trackIndex;
    }

    @Override
    public void setAudioTrack(int index)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setAudioTrack(index);
        }
    }

    @Override
    public void getAudioDescription(ArrayList<String> audioDescription)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.getAudioDescription(audioDescription);
        }
    }
    
    @Override
    public int getSubtitleCount()
    {
        int count = -1;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getSubtitleCount();
        }
        return count;
    }

    @Override
    public int getSubtitle()
    {
        int trackIndex = -1;
        if (mMediaPlayer != null)
        {
            trackIndex = mMediaPlayer.getSubtitle();
        }
        return trackIndex;
    }

    @Override
    public void setSubtitle(int index)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setSubtitle(index);
        }
    }

    @Override
    public void getSubtitleDescription(ArrayList<String> subtitleDescription)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.getSubtitleDescription(subtitleDescription);
        }
    }

    @Override
    public int setSubtitleFile(String subtitlePath)
    {
        int ret = -1;
        if (mMediaPlayer != null)
        {
            ret = mMediaPlayer.setSubtitleFile(subtitlePath);
        }
        
        return ret;
    }
    
    @Override
    public int setPlayerSettings(PlayerSettings settings)
    {
        mSubtitleSettings = settings;
        return 0;
    }
    
    @Override
    public int selectDVDMenuButton(int x, int y)
    {
        int ret = -1;
        if (mMediaPlayer != null)
        {
            ret = mMediaPlayer.selectDVDMenuButton(x, y);
        }
        return ret;
    }

    @Override
    public void setChapter(int chapter)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setChapter(chapter);
        }
    }

    @Override
    public int getChapter()
    {
        int chapter;
        if (mMediaPlayer != null)
        {
            chapter = mMediaPlayer.getChapter();
        }
        else
        {
            // Falls back to the value saved on the last surface destruction.
            chapter = mLastChapter;
        }
        return chapter;
    }

    @Override
    public int getChapterCount()
    {
        int count = -1;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getChapterCount();
        }
        return count;
    }

    @Override
    public int getChapterCountForTitle(int title)
    {
        int count = -1;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getChapterCountForTitle(title);
        }
        return count;
    }

    @Override
    public void setTitle(int title)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setTitle(title);
        }
    }

    @Override
    public int getTitle()
    {
        int title;
        if (mMediaPlayer != null)
        {
            title = mMediaPlayer.getTitle();
        }
        else
        {
            title = mLastTitle;
        }
        return title;
    }

    @Override
    public int getTitleCount()
    {
        int count = -1;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getTitleCount();
        }
        return count;
    }

    @Override
    public void nextChapter()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.nextChapter();
        }
    }

    @Override
    public void previousChapter()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.previousChapter();
        }
    }

    @Override
    public void navigate(int i_nav)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.navigate(i_nav);
        }
    }

    /**
     * Runs after creation and on every size or format change, so the player's display is refreshed
     * and the ready flag set each time; a waiting prepare thread wakes on the first one.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "!!!surfaceChanged");
        
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setDisplay(holder);
        }
        
        Message ev = new Message();
        ev.what = SURFACE_CREATED_CHANGED;
        mEventHanderInteral.dispatchMessage(ev);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Readiness is signalled only from surfaceChanged, which follows creation.
        Log.d(TAG, "!!!surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Message ev = new Message();
        ev.what = SURFACE_DESTROYED;
        // Events from any holder other than the current one are ignored.
        if (holder == mCurrentHolder)
        {
            mEventHanderInteral.dispatchMessage(ev); 
        }
    }
    
    @Override
    public boolean hasVideo()
    {
        boolean hasVideo = false;
        if (mMediaPlayer != null)
        {
            hasVideo = mMediaPlayer.hasVideo();
        }
        
        return hasVideo;
    }

    @Override
    public void gotoDVDMenu(int menu)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.gotoDVDMenu(menu);
        }
    }

    @Override
    public int getAudioChannel()
    {
        int channel = -1;
        if (mMediaPlayer != null)
        {
            channel = mMediaPlayer.getAudioChannel();
        }
        return channel;
    }

    @Override
    public void setAudioChannel(int channel)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setAudioChannel(channel);
        }
    }

    @Override
    public void getAudioChannelDescription(ArrayList<String> audioDescription)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.getAudioChannelDescription(audioDescription);
        }
    }

    @Override
    public int getDownloadSpeed()
    {
        int speed = -1;
        if (mMediaPlayer != null)
        {
            // In compatible mode the transcoder's player reads the network source, so its speed is
            // reported instead of the current player's.
            if (mDecoderMode == DECODER_MODE_COMPATIBLE && mTranscoder != null) 
            {
                speed = mTranscoder.getMediaPlayer().getDownloadSpeed();
            }
            else
            {
                speed = mMediaPlayer.getDownloadSpeed();
            }
        }
        return speed;
    }
    
    public SurfaceView getCurrentSurfaceView()
    {
        // Identity check against the AndroidMediaPlayer singleton; with no player it returns the
        // Daroon view.
        return mMediaPlayer == AndroidMediaPlayer.getInstance() ? mSurfaceViewDefault : mSurfaceViewDaroon;
    }
    
    public SurfaceHolder getCurrentHolder()
    {
        return mCurrentHolder;
    }
    
    public void setSurfaceViewDefault(SurfaceView view)
    {
        mSurfaceViewDefault = view;
    }
    
    public void setSurfaceViewDaroon(SurfaceView view)
    {
        mSurfaceViewDaroon = view;
    }
    
    /**
     * Public, so callers can also make the next createMediaPlayer wait for a new surface.
     */
    public void resetDecodeFlags()
    {
        mLastDecoderMode = -1;
    }
    
    @Override
    public int getProgramCount()
    {
        // Unlike most getters here, the no-player default is 0 rather than -1.
        int count = 0;
        if (mMediaPlayer != null)
        {
            count = mMediaPlayer.getProgramCount();
        }
        return count;
    }

    @Override
    public int getProgram()
    {
        int program = 0;
        if (mMediaPlayer != null)
        {
            program = mMediaPlayer.getProgram();
        }
        return program;
    }

    @Override
    public void setProgram(int indexProgram)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setProgram(indexProgram);
        }
    }

    @Override
    public void getProgramDescription(ArrayList<String> programDescription)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.getProgramDescription(programDescription);
        }
    }
    
    /**
     * Built during construction on the same thread as the internal handler, so its callbacks and
     * createMediaPlayer_l run on that looper; transcoder messages other than these two codes are
     * dropped.
     */
    private Handler mMediaTranscoderEventHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MEDIA_PLAYER_BUFFERING_UPDATE:
            {
                Message msgNew = new Message();
                msgNew.copyFrom(msg);
                // Halved and tagged so the outside handler can tell transcoder progress from
                // player progress; example: arg1 10000 becomes 5000.
                msgNew.arg1 = msgNew.arg1 / 2;
                msgNew.arg2 = 1;//1 means that message come from transcoder
                sendEvent(msgNew);
                // Only the exact raw value 10000 triggers the player build, and mTranscoderReady
                // limits it to once per transcoder.
                if (msg.arg1 == 10000 && !mTranscoderReady)
                {
                    mTranscoderReady = true;
                    createMediaPlayer_l();
                }
                break;
            }
            case MEDIA_PLAYER_ERROR:
            {
                Message msgNew = new Message();
                msgNew.copyFrom(msg);
                sendEvent(msgNew);
                break;
            }
            }
        }
    };
}
