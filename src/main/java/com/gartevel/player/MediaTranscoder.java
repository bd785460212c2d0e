package com.gartevel.player;

import android.os.Handler;

/**
 * Re-streams a network source through a DaroonMediaPlayer to a local target the playback player
 * can open.
 */
public class MediaTranscoder
{
    private final static String RTSP_PATH = ":5544/broadcast.sdp";
    private final static String ASF_PATH = "/broadcast.asf";
    private Handler mEventHandler = null;
    private String mUrl = null;
    private DaroonMediaPlayer mMediaPlayer = null;
    
    /**
     * mms sources are written to an ASF file in external storage, all others are served over local
     * RTSP on port 5544. Requires create to have run, since mUrl is read.
     */
    public String getOutUrl()
    {
        return mUrl.contains("mms://") ? SystemUtility.getExternalStoragePath() + ASF_PATH : "rtsp://127.0.0.1" + RTSP_PATH;
    }
    
    public void create(String url)
    {
        mUrl = url;
        // Uses the shared DaroonMediaPlayer instance, so releasing the transcoder releases that
        // same instance.
        mMediaPlayer = (DaroonMediaPlayer)DaroonMediaPlayer.getInstance();
        String[] options;
        if (mUrl.contains("mms://"))
        {
            options = new String[]{":sout=#file{dst="+ SystemUtility.getExternalStoragePath() + ASF_PATH + "}"};
        }
        else
        {
            options = new String[]{":sout=#rtp{sdp=rtsp://" + RTSP_PATH + "}"};
        }
        
        mMediaPlayer.setOptions(options);
        mMediaPlayer.setEventHandler(mEventHandler);
        mMediaPlayer.setDataSource(url);
    }
    
    public void setEventHander(Handler handler)
    {
        mEventHandler = handler;
    }
    
    public MediaPlayerBase getMediaPlayer()
    {
        return mMediaPlayer;
    }
    
    public void release()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
    }
}
