package com.gartevel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class V5ListMediaPlayer implements MediaPlayerBase {
	private static final String TAG = "V5ListMediaPlayer";
	//Some definitions for broadcast
	private static final int PLAYBACK_FINISHED = 0;
    private static final int PLAYBACK_ERROR = 1;
	private static final int PLAYBACK_SEEK = 2;
	private static final int PLAYBACK_EXIT = 3;
	private static final int PLAYBACK_COMPELETED = 4;
	
	// Definition of seeking states
	private static final int SEEK_NONE = 0;
	private static final int SEEK_BEGIN = 1;
	private static final int SEEK_SEEKING = 2;
	private static final int SEEK_END = 3;

	private static V5ListMediaPlayer instance = null;
	private Handler mEventHanderOutter = null;
	private MediaPlayerBase mMediaPlayer = null;
	private long mDuration = 0, mPosition = 0;
	private long mPositionBase = 0;
	private String mTitle = null;
	private String mReference = null;
	private BroadcastReceiver mV5ListReceiver = null;
	//Some variables to avoid replay issue
	private long mSegDuration = 0, mSegPosition = 0;
	//We have to save all those path, holder for replay
	private String mCurrentPath = null;
	private SurfaceHolder mCurrentHolder = null;
	private MediaPlayerBase.PlayerSettings mSubtitleSettings = null;
	private int mSeekState = SEEK_NONE;

	private Handler mEventHanderInteral = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MEDIA_PLAYER_COMPLETION:
				if (mPosition >= mDuration) {
					//If it is the final, we send an compelete event to V5List
    			    sendBroadcastToV5List((int)(mPosition / 1000), PLAYBACK_COMPELETED);
    			    // Second we pass the event on to HomeActivity
    			    Message msgNew = new Message();
        			msgNew.copyFrom(msg);
        			sendEvent(msgNew);
    			    break;
				}
                Log.d(TAG, "Duration is " + mSegDuration + " Position is " + mSegPosition);
				//If it is near the end of each segment, we tell V5List to continue with the next one
				if (mSegPosition + 1000 >= mSegDuration) {
					sendBroadcastToV5List((int)(mPosition / 1000), PLAYBACK_FINISHED);
				}
				//Read-me : Otherwise the segment stopped early, report it to V5List
				else
                    sendBroadcastToV5List((int)(mPosition / 1000), PLAYBACK_ERROR);
				mSeekState = SEEK_BEGIN;
				break;
			case MEDIA_PLAYER_PROGRESS_UPDATE:
				if (mSegPosition <= 0)
				    mSegPosition = msg.arg1;
				//If we are processing Seek request, we will send the completed
				if (mSeekState == SEEK_END) {
					Log.d(TAG, "Clear seeking flag position is " + msg.arg1);
					//First we setup position base with seeking position
				    mPosition = mPositionBase;
				    //Read-me: The offset is counted from the current segment position
					mSegPosition = msg.arg1;
				    //Read-me: Last we clean the seeking flag
			        mSeekState = SEEK_NONE;
				}
				//Read-me : the position changed from the segment is offset
				mPosition += msg.arg1 - mSegPosition;
				//Read-me : We save currect position from the segment for going to the next
				mSegPosition = msg.arg1;
				//Read-me: send updated event to HomeActivity
				Message msgNew = new Message();
			    msgNew.copyFrom(msg);
				msgNew.arg1 = (int) mPosition;
			    sendEvent(msgNew);
				break;
			case MEDIA_PLAYER_DURATION_CHANGED:
				Log.d(TAG, "MEDIA_PLAYER_DURATION_CHANGED");
				//Read-me: current playing segment duration
				mSegDuration = msg.arg1;
				//Read-me: send the total duration to HomeActivity instead of the segment duration
				msgNew = new Message();
			    msgNew.copyFrom(msg);
			    msgNew.arg1 = (int) mDuration;
			    sendEvent(msgNew);
				//Read-me : we have to notify the seek processing, beacuse seek and duration come in the same time
			    if (mSeekState == SEEK_SEEKING)
			        mSeekState = SEEK_END;
			    break;
			default:
				//Read-me: Send all other event to HomeActivity
				msgNew = new Message();
	    		msgNew.copyFrom(msg);
	    		sendEvent(msgNew);
			    break;
			}
		}
	};
	
	public V5ListMediaPlayer() {
		mMediaPlayer = DaroonMediaPlayer.getInstance();
		mV5ListReceiver = new V5ListBroadcastReceiver();
		// Here we use My Application ID + action as Action value
		IntentFilter v5Filter = new IntentFilter();
		v5Filter.addAction("com.gartevel.player.v5list");
		HomeActivity.getAppContext().registerReceiver(mV5ListReceiver, v5Filter);
	}
	
	public static synchronized V5ListMediaPlayer getInstance() {
		if (instance == null) {
			instance = new V5ListMediaPlayer();
		}
		return instance;
	}

	@Override
	public void setEventHandler(Handler handler) {
		mEventHanderOutter = handler;
		if (mMediaPlayer != null)
		    mMediaPlayer.setEventHandler(mEventHanderInteral);
	}

	@Override
	public void play() {
		if (mMediaPlayer != null)
		    mMediaPlayer.play();
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null)
		    mMediaPlayer.pause();
	}

	@Override
	public void stop() {
		if (mMediaPlayer != null)
		    mMediaPlayer.stop();
	}

	@Override
	public void prepare() {
		if (mMediaPlayer != null)
		    mMediaPlayer.prepare();
	}

	@Override
	public void prepareAsync() {
		if (mMediaPlayer != null)
		    mMediaPlayer.prepareAsync();
	}

	@Override
	public void seekTo(long milliseconds) {
		//Read-me: Mark the seek as started
    	mSeekState = SEEK_BEGIN;
    	//Read-me: Save the requested position
    	mPosition = milliseconds;
    	//Send message to V5List
    	sendBroadcastToV5List((int)(milliseconds / 1000), PLAYBACK_SEEK);
	}

	@Override
	public void setDataSource(String path) {
		//Other dataSource will be set via notification of broadcast from V5List
		if (mMediaPlayer != null)
		    mMediaPlayer.setDataSource(path);
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		mCurrentHolder = holder;
		if (mMediaPlayer != null)
		    mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void reset() {
		if (mMediaPlayer != null)
		    mMediaPlayer.reset();
	}

	@Override
	public void release() {
		if (mMediaPlayer != null) {
			//Send message to V5List
			sendBroadcastToV5List((int)(mPosition / 1000), PLAYBACK_EXIT);
			//Read-me: Finally, we have to release the broadcast receiver
			HomeActivity.getAppContext().unregisterReceiver(mV5ListReceiver);
			//Last we will release the mediaplayer
			mMediaPlayer.stop();
			mMediaPlayer.release();
            mMediaPlayer = null;
            instance = null;
        }
	}

	@Override
	public int getMediaState() {
		int state = -1;
		if (mMediaPlayer != null)
		    state = mMediaPlayer.getMediaState();
		return state;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public long getPosition() {
		return mPosition;
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public boolean isPlaying() {
		boolean playing = false;
		if (mMediaPlayer != null)
		    playing = mMediaPlayer.isPlaying();
		return playing;
	}

	@Override
	public boolean hasVideo() {
		//For V5List we can handle normal media file
		return true;
	}

	@Override
	public byte[] getThumbnailMediaInfo(MediaItem item, int i_width, int i_height) {
		byte[] bits = null;
		if (mMediaPlayer != null)
		    bits = mMediaPlayer.getThumbnailMediaInfo(item, i_width, i_height);
		return bits;
	}

	@Override
	public int getAudioTrackCount() {
		int count = -1;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getAudioTrackCount();
		return count;
	}

	@Override
	public int getAudioTrack() {
		int track = -1;
		if (mMediaPlayer != null)
		    track = mMediaPlayer.getAudioTrack();
		return track;
	}

	@Override
	public void setAudioTrack(int track) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setAudioTrack(track);
	}

	@Override
	public void getAudioDescription(ArrayList<String> description) {
		if (mMediaPlayer != null)
		    mMediaPlayer.getAudioDescription(description);
	}

	@Override
	public int getAudioChannel() {
		int channel = -1;
		if (mMediaPlayer != null)
		    channel = mMediaPlayer.getAudioChannel();
		return channel;
	}

	@Override
	public void setAudioChannel(int channel) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setAudioChannel(channel);
	}

	@Override
	public void getAudioChannelDescription(ArrayList<String> description) {
		if (mMediaPlayer != null)
		    mMediaPlayer.getAudioChannelDescription(description);
	}

	@Override
	public int getSubtitleCount() {
		int count = -1;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getSubtitleCount();
		return count;
	}

	@Override
	public int getSubtitle() {
		int subtitle = -1;
		if (mMediaPlayer != null)
		    subtitle = mMediaPlayer.getSubtitle();
		return subtitle;
	}

	@Override
	public void setSubtitle(int subtitle) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setSubtitle(subtitle);
	}

	@Override
	public void getSubtitleDescription(ArrayList<String> description) {
		if (mMediaPlayer != null)
		    mMediaPlayer.getSubtitleDescription(description);
	}

	@Override
	public int setSubtitleFile(String subfile) {
		int ret = -1;
		if (mMediaPlayer != null)
		    ret = mMediaPlayer.setSubtitleFile(subfile);
		return ret;
	}

	@Override
	public int setPlayerSettings(MediaPlayerBase.PlayerSettings settings) {
		mSubtitleSettings = settings;
		if (mMediaPlayer != null)
		    mMediaPlayer.setPlayerSettings(settings);
		return 0;
	}

	@Override
	public int getDownloadSpeed() {
		int speed = -1;
		if (mMediaPlayer != null)
		    speed = mMediaPlayer.getDownloadSpeed();
		return speed;
	}

	@Override
	public int selectDVDMenuButton(int leftX, int leftY) {
		int ret = -1;
		if (mMediaPlayer != null)
		    ret = mMediaPlayer.selectDVDMenuButton(leftX, leftY);
		return ret;
	}

	@Override
	public void setChapter(int chapterIndex) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setChapter(chapterIndex);
	}

	@Override
	public int getChapter() {
		int chapter = -1;
		if (mMediaPlayer != null)
		    chapter = mMediaPlayer.getChapter();
		return chapter;
	}

	@Override
	public int getChapterCount() {
		int count = -1;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getChapterCount();
		return count;
	}

	@Override
	public int getChapterCountForTitle(int titleIndex) {
		int count = -1;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getChapterCountForTitle(titleIndex);
		return count;
	}

	@Override
	public void setTitle(int titleIndex) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setTitle(titleIndex);
	}

	@Override
	public int getTitle() {
		int title = -1;
		if (mMediaPlayer != null)
		    title = mMediaPlayer.getTitle();
		return title;
	}

	@Override
	public int getTitleCount() {
		int count = -1;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getTitleCount();
		return count;
	}

	@Override
	public void nextChapter() {
		if (mMediaPlayer != null)
		    mMediaPlayer.nextChapter();
	}

	@Override
	public void previousChapter() {
		if (mMediaPlayer != null)
		    mMediaPlayer.previousChapter();
	}

	@Override
	public void navigate(int navigate) {
		if (mMediaPlayer != null)
		    mMediaPlayer.navigate(navigate);
	}

	@Override
	public void gotoDVDMenu(int gotoType) {
		if (mMediaPlayer != null)
		    mMediaPlayer.gotoDVDMenu(gotoType);
	}

	@Override
	public int getProgramCount() {
		int count = 0;
		if (mMediaPlayer != null)
		    count = mMediaPlayer.getProgramCount();
		return count;
	}

	@Override
	public int getProgram() {
		int program = 0;
		if (mMediaPlayer != null)
		    program = mMediaPlayer.getProgram();
		return program;
	}

	@Override
	public void setProgram(int program) {
		if (mMediaPlayer != null)
		    mMediaPlayer.setProgram(program);
	}

	@Override
	public void getProgramDescription(ArrayList<String> description) {
		if (mMediaPlayer != null)
		    mMediaPlayer.getProgramDescription(description);
	}

	private void sendEvent(Message msg) {
		if (mEventHanderOutter != null) {
			mEventHanderOutter.sendMessage(msg);
        }
	}
	
	public void setDuration(int duration) {
		mDuration = duration * 1000;
	}
	
	public void setPosition(int position) {
		mPosition = position * 1000;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public void setReference(String reference) {
		mReference = reference;
	}
	
	public class V5ListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	    mDuration = intent.getIntExtra("Duration", 0) * 1000;
  			    mPositionBase = intent.getIntExtra("Position", 0) * 1000;
                mTitle = intent.getStringExtra("Title");
                mReference = intent.getStringExtra("Reference");
        	    String path = intent.getStringExtra("Playurl");
                Log.d(TAG, "Receive from V5List path is " + path + " position is " + mPosition);
                //Temp save path to avoid event
			    mCurrentPath = path;
                //Read-me: We have to process all case via replay
			    replay();
        }
	}
	
	private void sendBroadcastToV5List(int position, int state) {        
        //Step1 : Create Intent object.
        Intent intent = new Intent("com.ce3g.android.v5list.thirdplayer");
        
        //Step2 : Key value Pairs
        intent.putExtra("Duration", (int) (mDuration / 1000));
        intent.putExtra("Position", position);
        intent.putExtra("Title", mTitle);
        intent.putExtra("Reference", mReference);
        
        intent.putExtra("State", state);
        
        Log.d(TAG, "send broadcast" + intent.getAction() + " state is " + state);
        //Step3 : send Intent
        HomeActivity.getAppContext().sendBroadcast(intent);
    }
	
	private void replay() {
	    Log.d(TAG, "Begin replay");
	    //First we destroy the player  
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	    //Second we create a new player with same settings 
	    mMediaPlayer = DaroonMediaPlayer.getInstance();
	    mMediaPlayer.reset();
	    mMediaPlayer.setEventHandler(mEventHanderInteral);
	    mMediaPlayer.setDisplay(mCurrentHolder);
	    mMediaPlayer.setDataSource(mCurrentPath);
	    mMediaPlayer.setPlayerSettings(mSubtitleSettings);
    	mMediaPlayer.prepareAsync();
    	//Read-me: No seek event comes for the new segment, so the next duration event ends the seek
    	mSeekState = SEEK_SEEKING;
    	Log.d(TAG, "End replay");
    }
}
