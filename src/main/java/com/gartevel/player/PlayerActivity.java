/*
 * Plays one item at a time from a media list in full screen. onCreate builds the list either from
 * a "playlist" bundle, which points into the shared DataProviderManager list, or from an "extract"
 * bundle holding one path plus duration, position, title and reference. createMediaPlayer then
 * either starts the shared MediaPlayerManager at once or first runs UrlReachableTask to pick or
 * resolve a stream URL; that task calls createMediaPlayer again when it finishes. Player events
 * arrive as messages on mEventHandler, which drives the seek bar, clock, buffering overlay,
 * resume-to-last-position logic, completion and errors, and also carries the delayed message that
 * auto-hides the panels. mPlayList and mCurrentIndex are read by nearly every method, and
 * destroyMediaPlayer saves the position before it stops the player.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as its own click listener for every button, as the change listener for three seek bars
 * (progress, volume and brightness, told apart by view ID) and as the dialog listener for
 * SeekToDialog's positive button, so each callback switches on the ID it receives.
 */
@SuppressWarnings("UnusedDeclaration")
public class PlayerActivity extends Activity

        implements

            View.OnClickListener,
            SeekBar.OnSeekBarChangeListener,
            DialogInterface.OnClickListener {

    private static final String TAG = "PlayerActivity";
    /**
     * Dynamic menu IDs are base + i: subtitle tracks from SUBTITLE_TRACK_BASE_ID, audio tracks
     * from AUDIO_TRACK_BASE_ID, programs from PROGRAM_BASE_ID. The bases are 100 apart, so
     * onOptionsItemSelected maps an ID back by range; for example 262346 falls in the audio range
     * and selects track 2. Each range holds at most 100 entries before it runs into the next.
     */
    private static final int SUBTITLE_TRACK_BASE_ID = 262244;
    private static final int AUDIO_TRACK_BASE_ID = 262344;
    private static final int PROGRAM_BASE_ID = 262444;
    private static final int MAX_MENU_BASE_ID = 262544;
    /**
     * Delay, in milliseconds, between the last interaction and the HIDE_CONTROLLER_BAR message
     * firing.
     */
    private static final int AUTO_HIDE_MS = 5000;
    /**
     * The activity posts this message code to its own mEventHandler, and the same switch handles
     * the player's message codes, so its value must differ from every MediaPlayerBase message
     * code.
     */
    private static final int HIDE_CONTROLLER_BAR = 0x2014;
    /**
     * These are positions of items in the inflated player_menu, read through menu.getItem;
     * reordering the menu resource changes which item each index reaches. Position 2 is not
     * touched here.
     */
    private static final int MENU_INDEX_SUBTITLE_TRACKS = 0;
    private static final int MENU_INDEX_AUDIO_TRACKS = 1;
    private static final int MENU_INDEX_GOTO_POS = 3;
    private static final int MENU_INDEX_PROGRAMS = 4;
    /**
     * DateFormat patterns for the clock: hh gives a 12-hour clock and kk a 24-hour clock. The
     * 12-hour form gets the AM/PM marker prepended as a quoted literal.
     */
    private static final String M12 = "hh:mm:ss";
    private static final String M24 = "kk:mm:ss";
    /**
     * Results of the play-type decision in createMediaPlayer. URL_CAN_PLAY starts the player
     * directly. The other two go through UrlReachableTask: URL_NEED_TEST_REACHABLE times every
     * alternative (task index -1), and URL_NEED_SNIFFE resolves one alternative through a sniffer
     * (task index 0 or more).
     */
    private static final int URL_CAN_PLAY = 0;
    private static final int URL_NEED_TEST_REACHABLE = 1;
    private static final int URL_NEED_SNIFFE = 2;
    /**
     * Icons indexed by video size mode 0 to 5. The mode button in onClick wraps after 5, so the
     * array must keep exactly six entries.
     */
    private static final int[] VideoModeDrawableIds = {
            R.drawable.ic_button_keep_ar,
            R.drawable.ic_button_pan_scan,
            R.drawable.ic_button_fill,
            R.drawable.ic_button_4_3,
            R.drawable.ic_button_16_9,
            R.drawable.ic_button_original_size};
    /**
     * Every ID here gets this activity as click listener in initializeControls, and onClick maps
     * each one to a gotoDVDMenu or navigate call.
     */
    private static final int[] DVDCtrlButtonIds = {
            R.id.dvd_ctrl_menu_chapter,
            R.id.dvd_ctrl_menu_language,
            R.id.dvd_ctrl_menu_root,
            R.id.dvd_ctrl_menu_subtitle,
            R.id.dvd_ctrl_nav_down,
            R.id.dvd_ctrl_nav_enter,
            R.id.dvd_ctrl_nav_left,
            R.id.dvd_ctrl_nav_right,
            R.id.dvd_ctrl_nav_up
    };
    /**
     * Request code for the guide activity; the subtitle file browser uses the literal 1 instead.
     */
    private static final int REQUEST_CODE_TV_GUIDE = 0x1123;

    /**
     * Acquired on PLAYING and in onResume, released on PAUSED and in onPause. The isHeld checks
     * keep acquire and release paired, because a lock from newWakeLock counts references by
     * default.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created in initializeEvents while onCreate runs, so its messages are dispatched on the main
     * thread; the manager is given it in createMediaPlayer, so player events touch views on the UI
     * thread.
     */
    private Handler mEventHandler;

    /**
     * A singleton, so destroyMediaPlayer and createMediaPlayer reuse this one instance for every
     * item, replay and screen-off rebuild.
     */
    private MediaPlayerManager mMediaPlayer = MediaPlayerManager.getInstance();
    /**
     * Both surfaces are handed to the manager, and changeSurfaceSize resizes whichever one the
     * manager reports as current.
     */
    private VideoPlayerView mSurfaceViewDaroon;
    private VideoPlayerView mSurfaceViewDefault;

    private TextView mTextViewName;
    private TextView mTextViewClock;
    private TextView mTextViewPosition;
    private TextView mTextViewLength;
    private TextView mTextViewLargePosition;
    private SeekBar mSeekBarProgress;
    private ImageButton mImageButtonPlay;
    private ImageButton mImageButtonPrev;
    private ImageButton mImageButtonNext;
    private ImageButton mImageButtonForward;
    private ImageButton mImageButtonRewind;
    private Button mButtonSource;
    private ImageButton mImageButtonVideoMode;
    private Drawable mIconPlay;
    private Drawable mIconPause;

    private ProgressBar mProgressBarPrepairing;
    private TextView mTextViewStatus;
    private TextView mTextViewBuffering;

    private SeekBar mVolumeBar;

    private GoogleAnalyticsTracker mTracker;

    /**
     * Video size comes from VIDEO_SIZE_CHANGED and the aspect ratio from
     * VIDEO_ASPECT_RATIO_CHANGED. The ratio defaults to 1:1 and takes effect only at the next
     * changeSurfaceSize.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoAspectRatioNum = 1;
    private int mVideoAspectRatioDen = 1;
    private Drawable[] mDrawableVideoMode = null;
    /**
     * Stays null, and the index stays -1, when onCreate finds neither a playlist bundle nor an
     * extract bundle.
     */
    private MediaItemList mPlayList = null;
    private int mCurrentIndex = -1;
    /**
     * True only while the user drags the progress bar of a seekable player. Progress updates are
     * ignored meanwhile, so the bar does not jump under the finger.
     */
    private boolean mIsSeeking = false;
    private AudioManager mAudioManager;
    private TextView mTextViewBatteryLevel;
    private ImageButton mBtnBatteryLevel;
    private Bitmap mIconBatteryValue;
    private RelativeLayout mLinearLayoutInfo;
    /**
     * Last battery percentage drawn; the receiver rebuilds the icon only when the level differs
     * from it.
     */
    private int mBatteryLevel = 0;
    private BroadcastReceiver mBattReceiver;
    /**
     * Passed to the manager once by createMediaPlayer and then reset to 0, so later rebuilds (next
     * item, replay, screen unlock) use mode 0.
     */
    private int mDecodeMode = 0;
    private boolean mIsAutoHide = false;
    private LinearLayout mVolumeView;
    private RelativeLayout mLinearLayoutControlBar;
    /**
     * Set from CpuFeatures.hasArmv7 in onCreate; when false, onPostExecute skips stream
     * alternatives wider than 400 pixels.
     */
    private boolean mIsCpuPowerful = false;
    private AlertDialog mSelectUrlDlg = null;
    /**
     * At most one task runs: createMediaPlayer cancels the previous one before it starts another,
     * and onStop cancels it too.
     */
    private UrlReachableTask mUrlReachableTask = null;
    /**
     * These two flags make the resume seek happen at most once per player. A title change sets
     * mIsTitleChanged unless a resume already happened, the next progress update seeks and sets
     * mIsLastPositionChanged, and saveLastPosition clears both.
     */
    private boolean mIsTitleChanged = false;
    private boolean mIsLastPositionChanged = false;
    private LinearLayout mLinearLayoutDVDCtrl;
    private TextView mTextViewDecodeMode = null;
    private String[] mDecodeModeName = null;
    private boolean mIsShowBuffering = true;
    /**
     * Starts true. UrlReachableTask sets it to false after a sniff, so the next createMediaPlayer
     * plays the sniffed URL, which is not in the alternatives list, instead of sniffing again.
     * createMediaPlayer then sets it back to true.
     */
    private boolean mIsUrlTimeOut = true;
    private TextView mTextViewGuideNext = null;
    private TextView mTextViewStatusGuide = null;

    private GestureDetector mGestureDetector = null;
    private LinearLayout mBrightnessView;
    private SeekBar mBrightnessBar;
    /**
     * Captured once in onCreate; used for the surface layout and to split the screen into gesture
     * zones.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private TextView mTextViewSpeed = null;
    private LinearLayout mLinearLayoutStreamCtrl;
    private TextView mTextViewGuideNow = null;
    private Button mButtonBack = null;
    private Button mButtonReload = null;
    private Button mButtonTVGuide = null;
    private RelativeLayout mBufferingLayout;

    /**
     * Filled only from an "extract" bundle; any non-default value among the four makes
     * isStartByV5List return true.
     */
    private int mExtractDuration = 0;
    private int mExtractPosition = 0;
    private String mExtractTitle = null;
    private String mExtractReference = null;

    private BroadcastReceiver mScreenReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // Read once here; only UrlReachableTask's choice of alternative uses it.
        mIsCpuPowerful = CpuFeatures.hasArmv7();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created but not acquired here; the PLAYING message and onResume acquire it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PlayerActivity");

        // The analytics session starts here and is dispatched and stopped in onDestroy.
        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.start(Constants.UA_number, this);
        mTracker.trackPageView("/player");

        // Ordered by decode mode value 0 to 3, because DURATION_CHANGED uses
        // mMediaPlayer.getDecodeMode() directly as the index.
        mDecodeModeName = new String[4];
        mDecodeModeName[0] = (getString(R.string.txt_decode_mode_auto));
        mDecodeModeName[1] = (getString(R.string.txt_decode_mode_hardware));
        mDecodeModeName[2] = (getString(R.string.txt_decode_mode_software));
        mDecodeModeName[3] = (getString(R.string.txt_decode_mode_compatible));

        // Measured once, in the orientation current at creation; changeSurfaceSize and the gesture
        // zones keep these values.
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // Order matters: the handler and the views must exist before createMediaPlayer runs
        // further down, since it sets mButtonSource and gives mEventHandler to the manager.
        // monitorBatteryState creates the receivers that onStart registers.
        initializeEvents();
        initializeControls();
        monitorBatteryState();

        Bundle extras = getIntent().getExtras();
        // A playlist bundle takes precedence; the extract bundle is consulted only when there is
        // none.
        Bundle playlistBundle = extras.getBundle("playlist");
        if (playlistBundle == null) {
            Log.d(TAG,"No playlist bundle? Maybe play from other application");
            Bundle extractBundle = extras.getBundle("extract");
            if(extractBundle != null) {
                // The extract path becomes a one-item list at index 0, with the item's type
                // inferred from the path.
                mCurrentIndex = 0;
                mDecodeMode = extractBundle.getInt("decode_mode");
                mPlayList = new MediaItemList();
                MediaItem item = new MediaItem();
                item.setPath(extractBundle.getString("path"));
                Log.d(TAG,"Play from extract application, path is " + extractBundle.getString("path"));
                // A path starting with '/' counts as a local file, which createMediaPlayer checks
                // for existence; any other path, such as one with a URL scheme, counts as a
                // stream.
                if(item.getPath().indexOf('/') == 0){
                    // local file
                    item.setMediaType(MediaItem.MEDIA_TYPE_FILE);
                }
                else{
                    // stream
                    item.setMediaType(MediaItem.MEDIA_TYPE_STREAM);
                }
                //Special extract information
                mExtractDuration = extractBundle.getInt("Duration");
                mExtractPosition = extractBundle.getInt("Position");
                mExtractTitle = extractBundle.getString("Title");
                mExtractReference = extractBundle.getString("Reference");
                mPlayList.add(item);
            }
            else {
                Log.d(TAG,"I do not known anything happen!");
            }
        }
        else {
            // The playlist path shares the DataProviderManager list itself rather than a copy made
            // here, so updates to items (position, path, dirty flag) go to that list.
            mCurrentIndex = playlistBundle.getInt("index");
            mDecodeMode = playlistBundle.getInt("decode_mode");
            mPlayList = DataProviderManager.getInstance().getList();
        }

        // Without a list no player is created and the activity stays open with its controls only.
        if (mPlayList != null) {
            Log.d(TAG,"Get playlist current index is " + mCurrentIndex);
            createMediaPlayer();
        }
        else{
            Log.d(TAG, "Oh No! The playlist is empty?!");
        }
    }

    /**
     * Pushes the decoded size, aspect ratio and the stored size mode into the current
     * VideoPlayerView, then requestLayout makes the view measure again. setFixedSize makes the
     * surface buffer match the decoded frame size. Callers are the size-change message and the
     * mode button.
     */
    private void changeSurfaceSize() {
        // get screen size

        VideoPlayerView view = (VideoPlayerView) mMediaPlayer.getCurrentSurfaceView();
        SurfaceHolder holder = mMediaPlayer.getCurrentHolder();
        holder.setFixedSize(mVideoWidth,mVideoHeight);

        view.setSrceenSize(mScreenWidth, mScreenHeight);
        view.setVideoWidth(mVideoWidth);
        view.setVideoHeight(mVideoHeight);
        view.setVideoAspectRatioNum(mVideoAspectRatioNum);
        view.setVideoAspectRatioDen(mVideoAspectRatioDen);
        view.setVideoMode(getVideoSizeMode());

        view.requestLayout();

    }

    /**
     * Decides how the current item starts. An item with no path but with alternatives gets a
     * reachability test. An item whose path matches an alternative with a rule gets sniffed.
     * Otherwise the player starts now. The task paths end by calling this method again with a
     * resolved path.
     */
    private void createMediaPlayer() {

        // A missing list or an index past the end only logs; nothing is shown to the user.
        if (mPlayList == null || mCurrentIndex >= mPlayList.size()) {
            Log.d(TAG, "The playlist is null or current index big than playlist size");
        }
        else {
            // For an externally started item, the extract values are handed to the
            // V5ListMediaPlayer singleton before any player is made.
            if(isStartByV5List()){
                V5ListMediaPlayer.getInstance().setPosition(mExtractPosition);
                V5ListMediaPlayer.getInstance().setDuration(mExtractDuration);
                V5ListMediaPlayer.getInstance().setTitle(mExtractTitle);
                V5ListMediaPlayer.getInstance().setReference(mExtractReference);
            }

            int playType = URL_CAN_PLAY;
            MediaItem currentItem = mPlayList.get(mCurrentIndex);
            UrlInfo[] urlInfoArray = currentItem.getUrlInfo();
            int index = -1;

            // No path but alternatives exist: index stays -1, so the task times every alternative
            // and picks one.
            if(currentItem.getPath() == null) {
                if(urlInfoArray == null) {
                    Log.d(TAG, "Ahha, nothing to play:(");
                    return;
                }
                else {
                    playType = URL_NEED_TEST_REACHABLE;
                }
            }
            else {
                // Finds which alternative the path is. For alternatives [A without rule, B with
                // rule], path B gives index 1 and SNIFFE, and path A gives index 0 and CAN_PLAY.
                if (urlInfoArray != null) {
                    index = 0;
                    boolean isFound = false;

                    String path = currentItem.getPath();
                    for (UrlInfo info : urlInfoArray) {
                        if (info.getUrl().equalsIgnoreCase(path)) {
                            isFound = true;
                            if (info.getRule() != null) {
                                playType = URL_NEED_SNIFFE;
                            }
                            break;
                        }
                        index++;
                    }

                    // When the path is in no alternative, the first alternative with a rule is
                    // sniffed instead. If none has a rule, index ends equal to the array length,
                    // but playType stays CAN_PLAY, so the index is not used.
                    if (!isFound && mIsUrlTimeOut) {
                        //The last time is timeout get next one url
                        // If no alternative has a rule, the path is played as it is.
                        index = 0;
                        for (UrlInfo info : urlInfoArray) {
                            if (info.getRule() != null) {
                                playType = URL_NEED_SNIFFE;
                                break;
                            }
                            index++;
                        }
                    }
                    // Reset here, so only the single call right after a sniff skips the search
                    // above.
                    mIsUrlTimeOut = true;
                }
            }

            // The old task is cancelled first so that its late result cannot overwrite the path
            // and start a second player.
            if (playType != URL_CAN_PLAY) {
                if (mUrlReachableTask != null) {
                    mUrlReachableTask.cancel(true);
                }
                mUrlReachableTask = new UrlReachableTask();
                // -1 selects timing of all alternatives; 0 or more selects sniffing of that one
                // entry.
                mUrlReachableTask.setCurrentIndex(index);
                mUrlReachableTask.execute(currentItem);
            }
            else {

                // local file or DVD
                if (currentItem.getMediaType() == MediaItem.MEDIA_TYPE_FILE ||
                        currentItem.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
                    // Local files and DVDs must exist on disk; a missing one ends the activity
                    // with a toast instead of handing a bad path to the player.
                    File file = new File(currentItem.getPath());
                    if (!file.exists()) {
                        String strPromote = String.format(getString(R.string.msg_file_no_exists), file.getAbsolutePath());
                        Toast toast = Toast.makeText(this, strPromote, Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                        return;
                    }
                }

                // "Unknown" replaces a missing name only in the analytics event; the item itself
                // is unchanged.
                String itemTitle = currentItem.getName();
                if (itemTitle == null) {
                    itemTitle = "Unknown";
                }
                mTracker.trackEvent(
                        "play",
                        itemTitle,
                        currentItem.getPath(),
                        0);

                // Enabled only with two or more alternatives, the same condition under which
                // onMediaSource shows its picker.
                if (currentItem.getUrlInfo() == null ||
                        currentItem.getUrlInfo().length <= 1) {
                    mButtonSource.setEnabled(false);
                }
                else {
                    mButtonSource.setEnabled(true);
                }
                // The guide button works only for fixed items, the same items getCompletionMode
                // replays.
                mButtonTVGuide.setEnabled(currentItem.isFixed());

                // Surfaces, handler and item must all be set before createMediaPlayer, because the
                // manager builds the player from them.
                mMediaPlayer.setSurfaceViewDefault(mSurfaceViewDefault);
                mMediaPlayer.setSurfaceViewDaroon(mSurfaceViewDaroon);
                mMediaPlayer.setEventHandler(mEventHandler);
                mMediaPlayer.setMediaItem(currentItem);
                mMediaPlayer.createMediaPlayer(mDecodeMode, isStartByV5List());
                // The requested decode mode applies to this first creation only; rebuilds use 0.
                mDecodeMode = 0;

                // Player settings from preferences are pushed right after creation.
                setupPlayer();

            }
        }

    }

    /**
     * saveLastPosition reads the seek bar, not the player, so it runs before stop and release
     * while the bar still holds the final position and duration.
     */
    protected void destroyMediaPlayer() {
        if (mMediaPlayer != null) {
            Log.d(TAG, "Destroy current media player");
            mTextViewStatus.setVisibility(View.GONE);
            saveLastPosition();
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

    }

    protected void initializeEvents() {

        // Runs player events, and this activity's own hide message, on the main thread. msg.arg1
        // and msg.arg2 carry the values of each event.
        mEventHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MediaPlayerBase.MEDIA_PLAYER_STATE_STOPED:
                        Log.d(TAG, "Stoped");
                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_STATE_PLAYING:
                        Log.d(TAG, "Playing ...");
                        // Keeps the screen on while playing; the isHeld check avoids taking the
                        // lock a second time.
                        if (!mWakeLock.isHeld()) {
                            mWakeLock.acquire();
                        }
                        mImageButtonPlay.setImageDrawable(mIconPause);
                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_STATE_PAUSED:
                        // The wake lock is released while paused so the screen can turn off; it is
                        // acquired again when playback goes on or in onResume.
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                        Log.d(TAG, "Paused");
                        mImageButtonPlay.setImageDrawable(mIconPlay);
                        break;

                    // arg1 is the position in milliseconds. Nothing here runs while the user drags
                    // the bar, so a drag is not overwritten.
                    case MediaPlayerBase.MEDIA_PLAYER_PROGRESS_UPDATE:

                        if (!mIsSeeking) {
                            int ms = msg.arg1;

                            // update seek bar
                            mSeekBarProgress.setProgress(ms);

                            // update position text
                            String strPos = Utils.getTimeFromMs(ms);
                            mTextViewPosition.setText(strPos);

                            // update clock
                            CharSequence sClock;
                            // The clock is redrawn on each progress update rather than by a timer
                            // of its own.
                            Calendar c = Calendar.getInstance();
                            int amPm = c.get(Calendar.AM_PM);
                            String amPmStr = DateUtils.getAMPMString(amPm);
                            String curTime;
                            if(DateFormat.is24HourFormat(PlayerActivity.this)){
                                curTime = M24;
                            }
                            else{
                                // For a 12-hour clock the pattern becomes, for example, "'PM'
                                // hh:mm:ss", which prints as "PM 03:04:05"; the quotes make
                                // DateFormat print the marker as literal text.
                                curTime = "'" + amPmStr + "' " + M12;
                            }
                            sClock = DateFormat.format(curTime, System.currentTimeMillis());
                            mTextViewClock.setText(sClock);

                            // Resume seek after a title change. With 600000 ms saved and progress
                            // at 2000, the player seeks and the flags flip so it happens once. If
                            // progress is already past the saved value, no seek happens and the
                            // check repeats on later updates.
                            if (mIsTitleChanged && !mIsLastPositionChanged) {
                                // Set last play position
                                MediaItem item = mPlayList.get(mCurrentIndex);
                                long lastItemPos = item.getPosition();
                                if (lastItemPos > 0) {
                                    if (ms < lastItemPos) {
                                        mMediaPlayer.seekTo(lastItemPos);
                                        mIsTitleChanged = false;
                                        mIsLastPositionChanged = true;
                                        Log.d(TAG, "Set last position to " +
                                                Utils.getTimeFromMs(lastItemPos));
                                    }
                                }

                            }

                            refreshControls();

                            refreshSpeed();
                        }

                        break;

                    // arg1 is the duration in milliseconds. It becomes the seek bar maximum, which
                    // saveLastPosition later stores as the item duration.
                    case MediaPlayerBase.MEDIA_PLAYER_DURATION_CHANGED: {

                        // update metadata UI
                        long ms = msg.arg1;

                        mSeekBarProgress.setMax((int) ms);

                        String strLength = Utils.getTimeFromMs(ms);
                        mTextViewLength.setText(strLength);

                        MediaItem item = mPlayList.get(mCurrentIndex);
                        String itemName = item.getName();
                        // The extract title is shown only when the item has no name of its own.
                        if(itemName == null && mExtractTitle != null){
                            mTextViewName.setText(mExtractTitle);
                        }else{
                            mTextViewName.setText(itemName);
                        }

                        int decodeMode = mMediaPlayer.getDecodeMode();
                        // The decode mode must be in 0 to 3, since it indexes the four names built
                        // in onCreate.
                        mTextViewDecodeMode.setText(mDecodeModeName[decodeMode]);

                        // alwaysShow true forces the panels visible whatever their state, so the
                        // user sees the new item's details.
                        toggleVisiableControlBar(false, true);

                        if (mIsAutoHide) {
                            sendAutoHideMsg(true);
                        }
                    }
                    break;

                    // arg1 is the width and arg2 the height; the surface is resized at once.
                    case MediaPlayerBase.MEDIA_PLAYER_VIDEO_SIZE_CHANGED:
                        mVideoWidth = msg.arg1;
                        mVideoHeight = msg.arg2;

                        changeSurfaceSize();

                        break;

                    // On ready, a non-stream item, or a stream started externally, with a saved
                    // position seeks there and breaks out. Any other case falls through to the
                    // title-change case below.
                    case MediaPlayerBase.MEDIA_PLAYER_READY: {

                        Log.d(TAG, "MEDIA_PLAYER_READY");

                        MediaItem item = mPlayList.get(mCurrentIndex);


                        // streams resume only when started from the external list
                        if (item.getMediaType() != MediaItem.MEDIA_TYPE_STREAM ||
                              isStartByV5List()) {
                            long lastPos = item.getPosition();
                            // Check the last position
                            if (lastPos > 0) {

                                // DVD title and chapter are restored before the seek, and only
                                // when title is above 0 and chapter is 0 or more.
                                if(item.getMediaType() == MediaItem.MEDIA_TYPE_DVD){
                                    int title = item.getLastTitle();
                                    int chapter = item.getLastChapter();
                                    if (title > 0 && chapter >= 0) {
                                        Log.d(TAG, "Set DVD last title" + title + " chapter" + chapter);
                                        mMediaPlayer.setTitle(title);
                                        mMediaPlayer.setChapter(chapter);
                                    }
                                }

                                mMediaPlayer.seekTo(lastPos);
                                Log.d(TAG, "Resume seek to " + lastPos);
                                break;
                            }
                        }
                    }
                    // nothing to resume: handled like a title change

                    case MediaPlayerBase.MEDIA_PLAYER_TITLE_CHANGED:

                        Log.d(TAG, "Title changed " + msg.arg1);

                        // Once a resume has been done, further title changes no longer arm the
                        // resume seek on the progress update.
                        if (!mIsLastPositionChanged) {
                            mIsTitleChanged = true;
                        }

                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_COMPLETION:

                        Log.d(TAG, "Playback reach end");

                        // Mode comes from preferences, with fixed items forced to replay. A mode
                        // outside 0 to 2 matches no case and leaves playback stopped.
                        int mode = getCompletionMode();
                        switch (mode) {
                            case 0:  // Finish
                                Log.d(TAG, "Finish it!");
                                setResult(RESULT_OK);
                                finish();
                                break;

                            case 1:  // Play next
                                if (!isLastMediaFile()) {
                                    Log.d(TAG, "Play next");
                                    playNextOrPrevious(true);
                                } else {
                                    Log.d(TAG, "It is last. Finish it");
                                    setResult(RESULT_OK);
                                    finish();
                                }
                                break;

                            case 2: // Play again
                                Log.d(TAG, "Play again");
                                replay();
                                break;
                        }
                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_ERROR:

                        onMediaPlayerError();

                        break;

                    // The activity starts playback as soon as the player reports prepared; nothing
                    // else calls play on prepare.
                    case MediaPlayerBase.MEDIA_PLAYER_PREPARED: // prepared, start playback
                        mMediaPlayer.play();

                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_BUFFERING_UPDATE:

                        // Speed refreshes even when the buffering overlay is turned off in
                        // preferences.
                        refreshSpeed();

                        if (mIsShowBuffering) {

                            int process = msg.arg1;

                            // Values above 100 are divided by 100, so 4500 becomes 45; integer
                            // division also turns 150 into 1.
                            if (process > 100) {
                                process = process / 100;
                            }

                            // The overlay hides at 100 percent or more, or when arg2 is positive
                            // and the value is exactly 50; otherwise it shows the percentage.
                            if (process >= 100 ||
                                    (msg.arg2 > 0 && process == 50)) {
                                mTextViewBuffering.setVisibility(View.GONE);
                                mProgressBarPrepairing.setVisibility(View.GONE);
                                mTextViewStatus.setVisibility(View.GONE);
                                mTextViewStatusGuide.setVisibility(View.GONE);
                                mBufferingLayout.setVisibility(View.GONE);
                            } else {
                                // Each view is shown only if hidden, and the status text and guide
                                // line are set only when they first appear, so they are not
                                // rewritten on every update.
                                if (!mBufferingLayout.isShown()) {
                                    mBufferingLayout.setVisibility(View.VISIBLE);
                                }
                                if (!mTextViewBuffering.isShown()) {
                                    mTextViewBuffering.setVisibility(View.VISIBLE);
                                }
                                if (!mProgressBarPrepairing.isShown()) {
                                    mProgressBarPrepairing.setVisibility(View.VISIBLE);
                                }
                                if (!mTextViewStatus.isShown()) {
                                    mTextViewStatus.setVisibility(View.VISIBLE);
                                    MediaItem item = mPlayList.get(mCurrentIndex);
                                    String text = item.getName();
                                    if (text == null) {
                                        text = "";
                                    }
                                    String status = String.format(getString(R.string.text_buffering), text);
                                    mTextViewStatus.setText(status);
                                }

                                if(!mTextViewStatusGuide.isShown()){
                                    String guideId = mPlayList.get(mCurrentIndex).getGuideId();
                                    GuideInfo info = GuideDataManager.getCurrentGuide(guideId);
                                    if (info != null){
                                        mTextViewStatusGuide.setVisibility(View.VISIBLE);
                                        mTextViewStatusGuide.setText(getString(R.string.msg_now_playing) +
                                                info.getProgramName());
                                    }
                                }

                                // For 45 this prints "45%"; the doubled percent sign prints a
                                // literal one.
                                String bufferText = String.format("%d%%", process);
                                mTextViewBuffering.setText(bufferText);

                            }
                        }
                        break;

                    // Stored only; the new ratio reaches the view at the next changeSurfaceSize,
                    // such as the next size change or mode press.
                    case MediaPlayerBase.MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED:

                        mVideoAspectRatioNum = msg.arg1;
                        mVideoAspectRatioDen = msg.arg2;

                        break;

                    case MediaPlayerBase.MEDIA_PLAYER_BEFORE_DESTORY: // back key, player about to be destroyed

                        Log.d(TAG, "Before Destory Media Player save position");
                        // Saves while the player still exists; the back key path then destroys it.
                        saveLastPosition();
                        break;

                    case HIDE_CONTROLLER_BAR:
                        // back true only hides panels that are visible and never shows them, so a
                        // late timer cannot bring hidden panels back.
                        toggleVisiableControlBar(true, false);
                        break;
                }
            }

        };

    }

    /**
     * The stored preference is a string, parsed with "1" as default. Fixed items always return 2,
     * whatever the preference says.
     */
    private int getCompletionMode() {

        // 0: Finish
        // 1: PLay next
        // 2: PLay again

        int mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).
                getString("pref_key_playback_stop_action", "1"));

        MediaItem item = mPlayList.get(mCurrentIndex);
        if (item.isFixed()) {
            //Change to replay for TV stream
            Log.d(TAG, "Live TV completion? Try play again!");
            mode = 2;
        }
        return mode;
    }

    protected void initializeControls() {
        mSurfaceViewDefault = (VideoPlayerView) findViewById(R.id.player_surface_default);
        mSurfaceViewDaroon = (VideoPlayerView) findViewById(R.id.player_surface_daroon);

        mTextViewPosition = (TextView) findViewById(R.id.player_text_position);
        mSeekBarProgress = (SeekBar) findViewById(R.id.player_seekbar_progress);
        // This activity listens to all three bars, and the callbacks tell them apart by view ID.
        mSeekBarProgress.setOnSeekBarChangeListener(this);

        mTextViewLength = (TextView) findViewById(R.id.player_text_length);

        mImageButtonPrev = (ImageButton) findViewById(R.id.player_button_prev);
        mImageButtonPrev.setOnClickListener(this);

        mImageButtonPlay = (ImageButton) findViewById(R.id.player_button_play);
        mImageButtonPlay.setOnClickListener(this);

        mImageButtonNext = (ImageButton) findViewById(R.id.player_button_next);
        mImageButtonNext.setOnClickListener(this);

        mButtonSource = (Button) findViewById(R.id.player_button_source);
        mButtonSource.setOnClickListener(this);

        mLinearLayoutControlBar = (RelativeLayout) findViewById(R.id.player_control_bar);

        Resources res = getResources();
        mIconPlay = res.getDrawable(R.drawable.media_button_play);
        mIconPause = res.getDrawable(R.drawable.media_button_pause);

        mProgressBarPrepairing = (ProgressBar) findViewById(R.id.player_prepairing);
        mTextViewStatus = (TextView) findViewById(R.id.player_status_text);
        mBufferingLayout = (RelativeLayout)findViewById(R.id.buffering_layout);

        mTextViewBatteryLevel = (TextView) findViewById(R.id.batteryLevelText);

        mBtnBatteryLevel = (ImageButton) findViewById(R.id.batteryLevel);
        mBtnBatteryLevel.setScaleType(ImageView.ScaleType.FIT_START);

        // Decoded once here; the battery receiver crops this bitmap to the level width each time
        // the level changes.
        mIconBatteryValue = BitmapFactory.decodeStream(
                res.openRawResource(R.drawable.battery_change_value));

        mLinearLayoutInfo = (RelativeLayout) findViewById(R.id.player_info);

        mTextViewName = (TextView) findViewById(R.id.player_info_name);

        mTextViewLargePosition = (TextView) findViewById(R.id.player_large_position);

        mTextViewClock = (TextView) findViewById(R.id.player_text_clock);

        mImageButtonForward = (ImageButton) findViewById(R.id.player_button_forward);
        mImageButtonForward.setOnClickListener(this);

        mImageButtonRewind = (ImageButton) findViewById(R.id.player_button_rewind);
        mImageButtonRewind.setOnClickListener(this);

        mTextViewBuffering = (TextView) findViewById(R.id.player_buffering_text);

        mImageButtonVideoMode = (ImageButton) findViewById(R.id.player_button_aspect_ratio_size);
        mImageButtonVideoMode.setOnClickListener(this);

        // Loaded by index so that mode i shows VideoModeDrawableIds[i].
        mDrawableVideoMode = new Drawable[6];
        for (int i = 0; i < 6; i++) {
            mDrawableVideoMode[i] = res.getDrawable(VideoModeDrawableIds[i]);
        }

        // The stored mode must be 0 to 5, because it indexes the six icons.
        setVideoModeButtonIcon();

        mLinearLayoutDVDCtrl = (LinearLayout) findViewById(R.id.dvd_control_panel);

        for (int i = 0; i < DVDCtrlButtonIds.length; i++) {
            ImageButton btn = (ImageButton) findViewById(DVDCtrlButtonIds[i]);
            btn.setOnClickListener(this);
        }

        //get the current volume
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The volume bar runs 0 to 100, so the stream volume is scaled to a percentage: with max
        // 15 and current 6 the bar shows 40.
        int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeBar = (SeekBar) findViewById(R.id.player_volume_bar);
        mVolumeBar.setProgress(curVol * 100/maxVol);
        mVolumeBar.setOnSeekBarChangeListener(this);
        mVolumeView = (LinearLayout) findViewById(R.id.player_volume_control);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per activity; a change in settings takes effect the next time the player
        // opens.
        mIsAutoHide = prefs.getBoolean("pref_key_auto_hide_controller", true);
        mIsShowBuffering = prefs.getBoolean("pref_key_show_hide_buffering", true);

        mTextViewDecodeMode = (TextView) findViewById(R.id.decodeModeText);

        mTextViewGuideNow = (TextView) findViewById(R.id.player_info_guide_now);

        mTextViewGuideNext = (TextView) findViewById(R.id.player_info_guide_next);

        mTextViewStatusGuide = (TextView) findViewById(R.id.player_status_guide);

        // Fed from onTouchEvent; the scroll handler turns vertical drags at the screen edges into
        // brightness and volume steps.
        mGestureDetector = new GestureDetector(this, mGestureListener);

        mBrightnessBar = (SeekBar) findViewById(R.id.player_brightness_seek_bar);
        // A negative screenBrightness means the window follows the system setting, so 50 is used
        // as the bar's starting point then.
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        //if don't set the default brightness set default 50% first screen showing.
        int defaultBrightness = (int) (localLayoutParams.screenBrightness * 100);
        if (defaultBrightness < 0) {
            defaultBrightness = 50;
        }
        // The stored value is applied only when it differs from the default, and setBrightness
        // then adds its offset of 10.
        int brightness = prefs.getInt("key_last_brightness", defaultBrightness);
        if(brightness != defaultBrightness){
            setBrightness(brightness);
        }
        Log.d(TAG, "Brightness is " + brightness);
        // The listener is attached after setProgress, so this initial value does not call
        // setBrightness a second time.
        mBrightnessBar.setProgress(brightness);

        mBrightnessBar.setOnSeekBarChangeListener(this);

        mBrightnessView = (LinearLayout) findViewById(R.id.player_brightness_control);

        mTextViewSpeed = (TextView) findViewById(R.id.player_info_speed);

        mButtonBack = (Button) findViewById(R.id.player_back);
        mButtonBack.setOnClickListener(this);

        mButtonReload = (Button) findViewById(R.id.player_button_reload);
        mButtonReload.setOnClickListener(this);

        mButtonTVGuide = (Button) findViewById(R.id.player_button_epg);
        mButtonTVGuide.setOnClickListener(this);

        mLinearLayoutStreamCtrl = (LinearLayout) findViewById(R.id.stream_controller_panel);
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        // Removes any pending hide message so the handler does not touch views after destroy.
        sendAutoHideMsg(false);
        super.onDestroy();

        mTracker.dispatch();
        mTracker.stop();
    }

    @Override
    public void onStart() {

        Log.d(TAG, "onStart");

        // Registered here and unregistered in onStop, so the receivers are active only while the
        // activity is visible.
        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBattReceiver, battFilter);

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, screenFilter);

        super.onStart();
    }

    /**
     * Only the receivers and the URL task stop here; the player keeps running until screen-off,
     * back, finish or a rebuild.
     */
    @Override
    public void onStop() {

        Log.d(TAG, "onStop");

        unregisterReceiver(mBattReceiver);
        unregisterReceiver(mScreenReceiver);

        if (mUrlReachableTask != null) {
            mUrlReachableTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onPause() {

        Log.d(TAG, "onPause");

        // The lock is released whenever the activity leaves the foreground, even if the player is
        // still playing.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.d(TAG, "onResume");

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        super.onResume();
    }

    @Override
    public void onRestart(){

        Log.d(TAG, "onRestart play again");
        // Rebuilds the player when returning to the activity if it is not playing, for example
        // after the screen receiver tore it down.
        if(!mMediaPlayer.isPlaying()) {
            createMediaPlayer();
        }

        super.onRestart();
    }

    /**
     * Always removes the pending hide message first, so at most one is queued; with send true a
     * new one fires 5000 ms later. Each interaction therefore restarts the timer.
     */
    private void sendAutoHideMsg(boolean send) {

        mEventHandler.removeMessages(HIDE_CONTROLLER_BAR);

        if (send) {

            Message msg = new Message();
            msg.what = HIDE_CONTROLLER_BAR;
            mEventHandler.sendMessageDelayed(msg, AUTO_HIDE_MS);
        }

    }

    /**
     * Returns true when any panel was visible and so got hidden. With back true it only hides.
     * With back false it toggles: hides when something shows, otherwise shows the panels.
     * alwaysShow skips the visibility check and always shows. For example, a tap while the bar
     * shows hides all six panels and returns true.
     */
    private boolean toggleVisiableControlBar(boolean back, boolean alwaysShow) {

        boolean isShow = false;
        MediaItem item = mPlayList.get(mCurrentIndex);

        if (mLinearLayoutControlBar.isShown()) {
            isShow = true;
        }

        if (mLinearLayoutDVDCtrl.isShown()) {
            isShow = true;
        }

        if (mLinearLayoutInfo.isShown()) {
            isShow = true;
        }

        if (mVolumeView.isShown()) {
            isShow = true;
        }

        if (mBrightnessView.isShown()) {
            isShow = true;
        }

        if(mLinearLayoutStreamCtrl.isShown()){
            isShow = true;
        }

        if (alwaysShow) {
            isShow = false;
        }
        if (isShow) {
            // INVISIBLE keeps the panels' layout space, so showing them again does not reflow the
            // video view.
            mLinearLayoutControlBar.setVisibility(View.INVISIBLE);
            mLinearLayoutInfo.setVisibility(View.INVISIBLE);
            mLinearLayoutDVDCtrl.setVisibility(View.INVISIBLE);
            mVolumeView.setVisibility(View.INVISIBLE);
            mBrightnessView.setVisibility(View.INVISIBLE);
            mLinearLayoutStreamCtrl.setVisibility(View.INVISIBLE);
        }
        else if (!back) {
            // Top controller
            mLinearLayoutControlBar.setVisibility(View.VISIBLE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // The info panel has its own preference; the control bar always shows.
            if (prefs.getBoolean("pref_key_show_hide_info", true)) {
                mLinearLayoutInfo.setVisibility(View.VISIBLE);
            }
            // Bottom DVD controller
            if (item.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
                mLinearLayoutDVDCtrl.setVisibility(View.VISIBLE);
            }

            // Bottom Stream controller
            else if(item.getMediaType() == MediaItem.MEDIA_TYPE_STREAM){
                mLinearLayoutStreamCtrl.setVisibility(View.VISIBLE);
            }

            String guideId = mPlayList.get(mCurrentIndex).getGuideId();

            if (guideId == null){
                mTextViewGuideNow.setVisibility(View.GONE);
                mTextViewGuideNext.setVisibility(View.GONE);
            }
            else {
                GuideInfo nowGuide = GuideDataManager.getCurrentGuide(guideId);
                if(nowGuide != null) {
                    mTextViewGuideNow.setVisibility(View.VISIBLE);
                    Time timeNow = new Time();
                    timeNow.set(nowGuide.getStartTime());
                    // The start time is formatted as two-digit hour and minute before the program
                    // name, for example "09:05 News".
                    mTextViewGuideNow.setText(String.format("%02d:%02d %s",timeNow.hour,timeNow.minute, nowGuide.getProgramName()));

                    // The next guide line is shown only when the current one exists.
                    GuideInfo nextGuide = GuideDataManager.getNextGuide(guideId, nowGuide);
                    if(nextGuide != null) {
                        mTextViewGuideNext.setVisibility(View.VISIBLE);
                        Time timeNext = new Time();
                        timeNext.set(nextGuide.getStartTime());
                        mTextViewGuideNext.setText(String.format("%02d:%02d %s",timeNext.hour,timeNext.minute, nextGuide.getProgramName()));
                    }
                    else {
                        mTextViewGuideNext.setVisibility(View.GONE);
                    }
                }
                else{
                    mTextViewGuideNow.setVisibility(View.GONE);
                    mTextViewGuideNext.setVisibility(View.GONE);
                }
            }
        }

        return isShow;
    }

    @Override
    public void onClick(View v) {

        // The hide timer is stopped while the click is handled and restarted after, so every press
        // gives the panels another 5000 ms.
        if (mIsAutoHide) {
            sendAutoHideMsg(false);
        }

        int id = v.getId();

        switch (id) {
            case R.id.player_button_rewind:
                Log.d(TAG, "Click rewind button");
                forwardOrRewind(false);
                break;

            case R.id.player_button_play:
                Log.d(TAG, "Click play/pause button");

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.play();
                }
                break;

            case R.id.player_button_forward:
                Log.d(TAG, "Click forward button");
                forwardOrRewind(true);
                break;

            case R.id.player_button_next:
                Log.d(TAG, "Click next button");
                playNextOrPrevious(true);
                break;

            case R.id.player_button_prev:
                Log.d(TAG, "Click previous button");
                playNextOrPrevious(false);
                break;

            case R.id.player_button_aspect_ratio_size:

                Log.d(TAG, "Click video mode button");

                // Cycles 0 to 5 and wraps: 2 becomes 3, and 5 becomes 0. The new mode is saved to
                // preferences before the surface is relaid out, because changeSurfaceSize reads it
                // back from there.
                int mode = getVideoSizeMode();
                if (mode + 1 > 5) {
                    mode = 0;
                } else {
                    mode++;
                }
                setVideoSizeMode(mode);
                changeSurfaceSize();
                setVideoModeButtonIcon();

                break;

            case R.id.player_button_source:

                onMediaSource();
                break;

            case R.id.dvd_ctrl_menu_chapter:
                // These menu and navigation codes are passed to the manager as they are; onKeyDown
                // sends the same navigate codes for the D-pad, so both places must stay in step.
                mMediaPlayer.gotoDVDMenu(2);
                break;
            case R.id.dvd_ctrl_menu_root:
                mMediaPlayer.gotoDVDMenu(0);
                break;
            case R.id.dvd_ctrl_menu_language:
                mMediaPlayer.gotoDVDMenu(1);
                break;
            case R.id.dvd_ctrl_menu_subtitle:
                mMediaPlayer.gotoDVDMenu(3);
                break;
            case R.id.dvd_ctrl_nav_enter:
                mMediaPlayer.navigate(0);
                break;
            case R.id.dvd_ctrl_nav_up:
                mMediaPlayer.navigate(1);
                break;
            case R.id.dvd_ctrl_nav_down:
                mMediaPlayer.navigate(2);
                break;
            case R.id.dvd_ctrl_nav_left:
                mMediaPlayer.navigate(3);
                break;
            case R.id.dvd_ctrl_nav_right:
                mMediaPlayer.navigate(4);
                break;
            case R.id.player_back:
                finish();
                break;

            case R.id.player_button_reload:
                replay();
                break;

            // The guide gets the current channel index and returns a chosen index, which
            // onActivityResult handles.
            case R.id.player_button_epg:
                Intent guideIntent = new Intent(this, GuideInfoActivity.class);
                guideIntent.putExtra("themeDialog", true);
                Bundle bundle = new Bundle();
                bundle.putInt("channelIndex", mCurrentIndex);
                guideIntent.putExtra("currentChannel",bundle);
                startActivityForResult(guideIntent, REQUEST_CODE_TV_GUIDE);
                break;
        }

        if (mIsAutoHide) {
            sendAutoHideMsg(true);
        }

    }

    /**
     * fromUser is not checked, so setProgress calls from volumeUpDown and brightnessUpDown also
     * land here and apply the same value a second time.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int id = seekBar.getId();

        switch (id) {
            case R.id.player_seekbar_progress:

                // While dragging, only the text changes; the actual seek waits for
                // onStopTrackingTouch.
                if (mIsSeeking) {
                    String strPos = Utils.getTimeFromMs(progress);
                    mTextViewPosition.setText(strPos);
                    mTextViewLargePosition.setVisibility(View.VISIBLE);
                    mTextViewLargePosition.setText(strPos);
                }
                break;
            case R.id.player_volume_bar: {
                int volMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The percentage is scaled back to stream steps: 40 percent of max 15 gives 6.
                int intVol = seekBar.getProgress() * volMax / 100;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,intVol,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            break;

            case R.id.player_brightness_seek_bar:
                setBrightness(seekBar.getProgress());
                break;
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

        if (mIsAutoHide) {
            sendAutoHideMsg(false);
        }

        int id = seekBar.getId();

        switch (id) {
            case R.id.player_seekbar_progress:
                // A non-seekable player never enters seeking mode, so progress updates keep moving
                // the bar under the finger.
                if (mMediaPlayer.isSeekable()) {
                    mIsSeeking = true;
                }
                break;

            case R.id.player_volume_bar:
                break;
        }

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

        int id = seekBar.getId();

        switch (id) {
            case R.id.player_seekbar_progress:
                // The seek happens on release; if the player stopped being seekable during the
                // drag, mIsSeeking stays true and progress updates stay suspended.
                if (mMediaPlayer.isSeekable()) {
                    long lPos = seekBar.getProgress();
                    Log.d(TAG, "seek to " + lPos);
                    mMediaPlayer.seekTo(lPos);
                    mIsSeeking = false;
                    mTextViewLargePosition.setVisibility(View.GONE);
                }

                break;

            case R.id.player_volume_bar:
                break;
        }

        if (mIsAutoHide) {
            sendAutoHideMsg(true);
        }

    }

    /**
     * Builds the two receivers that onStart registers; they are not registered here.
     */
    private void monitorBatteryState() {

        mBattReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int level;
                // The level becomes a percentage, for example raw 45 on scale 50 gives 90. Missing
                // extras leave it at -1.
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }

                if (level != mBatteryLevel) {

                    mTextViewBatteryLevel.setText(Integer.toString(level) + "%");
                    int nFullWidth = mIconBatteryValue.getWidth();
                    int nHeight = mIconBatteryValue.getHeight();
                    // The icon is cropped to the level's share of its width: 90 percent of 80
                    // pixels gives 72. The width is floored at 1 pixel.
                    int nLvlWidth = (int) (Math.min(level, 100) * nFullWidth / 100f);
                    nLvlWidth = nLvlWidth <= 0 ? 1 : nLvlWidth;  // bitmap cannot be 0 width
                    Bitmap bmpLevel = Bitmap.createBitmap(mIconBatteryValue, 0, 0, nLvlWidth, nHeight);
                    mBtnBatteryLevel.setImageBitmap(bmpLevel);

                }

                mBatteryLevel = level;

            }

        };

        // Its screenOff field lives as long as this activity.
        mScreenReceiver = new ScreenReceiver();
    }

    private boolean isLastMediaFile() {
        // True at the last index; with 3 items, index 2 is last.
        return mCurrentIndex >= mPlayList.size() - 1;
    }

    /**
     * DVDs move between chapters inside the same player. Other items rebuild the player at the
     * neighbouring index, saving the old item's position first through destroyMediaPlayer. At
     * either end of the list nothing happens.
     */
    private void playNextOrPrevious(boolean isNext) {

        MediaItem item = mPlayList.get(mCurrentIndex);

        if (item.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {

            if (isNext) {
                mMediaPlayer.nextChapter();
            } else {
                mMediaPlayer.previousChapter();
            }

        } else {
            if (mPlayList.size() > 0) {

                if ((isNext && mCurrentIndex < mPlayList.size() - 1) || (!isNext && mCurrentIndex > 0)) {

                    destroyMediaPlayer();

                    if (isNext) {
                        mCurrentIndex++;
                    } else {
                        mCurrentIndex--;
                    }

                    createMediaPlayer();

                }
            }
        }
    }

    /**
     * Stores the current item's last play date, DVD title and chapter, and position, then saves
     * the list. Both resume flags are cleared so the next player can resume again.
     */
    private void saveLastPosition() {

        Log.d(TAG, "Begin saveLastPosition");

        mIsLastPositionChanged = false;
        mIsTitleChanged = false;
        MediaItem item = mPlayList.get(mCurrentIndex);

        long lastPlayData = System.currentTimeMillis();
        DataProviderManager dataManager = DataProviderManager.getInstance();

        // playing from a playlist: remember the last item
        if(dataManager.getType() == DataProviderBase.DATA_TYPE_PLAYLIST) {
            int index = dataManager.getCurrentPlaylistIndex();
            Playlist list = dataManager.getPlaylistArray(false).get(index);
            list.setLastItemId(item.getID());
            list.setLastPlayDate(lastPlayData);
            dataManager.savePlaylist(list);
        }

        item.setLastPlayDate(lastPlayData);
        if (item.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
            int lastTitle = mMediaPlayer.getTitle();
            int lastChapter = mMediaPlayer.getChapter();
            Log.d(TAG, "Last title=" + lastTitle + " Last chapter=" + lastChapter);
            item.setLastChapter(lastChapter);
            item.setLastTitle(lastTitle);
        }
        // Positions are kept for non-stream items, and for streams started externally, the same
        // condition the READY message uses to resume.
        if(item.getMediaType() != MediaItem.MEDIA_TYPE_STREAM ||
            isStartByV5List()) {
            long lPlayingTime = mSeekBarProgress.getProgress();
            // Only a position above 0 and more than 1000 ms before the end is kept. With max
            // 600000, progress 599500 stores 0, so a finished item starts from the beginning next
            // time.
            if(lPlayingTime > 0 && lPlayingTime < mSeekBarProgress.getMax() - 1000)
                item.setPosition(lPlayingTime);
            else{
                //Reset position to 0
                item.setPosition(0);
            }
            item.setDuration(mSeekBarProgress.getMax());
        }
        // Marked dirty with saveAll false, then the manager saves.
        item.setDirty(true);
        item.setSaveAll(false);
        dataManager.save();

        Log.d(TAG, "End saveLastPosition");
    }

    /**
     * The interval preference is in seconds, with default "80", which gives a step of 80000 ms. A
     * step that would pass either end is dropped rather than clamped: at position 30000 a rewind
     * does nothing.
     */
    private void forwardOrRewind(boolean isForward) {

        long lTime;

        long lDuration = mMediaPlayer.getDuration();
        long lCurPosition = mMediaPlayer.getPosition();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sSeconds = prefs.getString("pref_key_seek_interval", "80");
        int nSeconds = Integer.parseInt(sSeconds);
        nSeconds *= 1000;
        if (isForward) {

            if (lCurPosition + nSeconds > lDuration) {
                return;
            }

            lTime = lCurPosition + nSeconds;
        } else {

            if (lCurPosition - nSeconds < 0) {
                return;
            }

            lTime = lCurPosition - nSeconds;
        }

        mMediaPlayer.seekTo(lTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return true;
    }

    /**
     * Rebuilds the dynamic subtitle, audio and program entries each time the menu opens;
     * removeGroup comes first so entries do not pile up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem itemSubtitle = menu.getItem(MENU_INDEX_SUBTITLE_TRACKS);
        int subtitleID;
        int nSubtitleCount;

        if (mMediaPlayer.hasVideo()) {
            itemSubtitle.setEnabled(true);

            if (itemSubtitle.hasSubMenu()) {

                SubMenu subMenu = itemSubtitle.getSubMenu();
                subMenu.removeGroup(R.id.group_subtitle);

                // The open-file entry is re-added inside the group, so removeGroup clears it too.
                subMenu.add(
                        R.id.group_subtitle,
                        R.id.menu_open_subtitle_file,
                        0,
                        getString(R.string.s_menu_open_subtitle_file));

                subtitleID = mMediaPlayer.getSubtitle();
                nSubtitleCount = mMediaPlayer.getSubtitleCount();

                ArrayList<String> description = new ArrayList<String>();
                mMediaPlayer.getSubtitleDescription(description);

                // Track 0 is always labelled as disable, whatever its description says. The
                // description list must hold at least the track count of entries.
                for (int i = 0; i < nSubtitleCount; i++) {

                    String desc = description.get(i);
                    if (i == 0) {
                        desc = getString(R.string.s_menu_disable);
                    }

                    MenuItem trackMenuItem = subMenu.add(
                            R.id.group_subtitle,
                            (SUBTITLE_TRACK_BASE_ID + i),
                            (SUBTITLE_TRACK_BASE_ID + i),
                            desc);

                    if (i == subtitleID) {
                        trackMenuItem.setChecked(true);
                    }
                }

                // Exclusive checking makes the group behave as radio choices, with the current
                // track marked.
                subMenu.setGroupCheckable(R.id.group_subtitle, true, true);
            }
        } else {
            itemSubtitle.setEnabled(false);
        }

        // The audio submenu is filled even when there is no video.
        MenuItem itemAudioTracks = menu.getItem(MENU_INDEX_AUDIO_TRACKS);

        if (itemAudioTracks.hasSubMenu()) {

            SubMenu subMenu = itemAudioTracks.getSubMenu();
            subMenu.removeGroup(R.id.group_audio_tracks);

            //// BEGIN: populate audio track menu item list //////

            int nCurrentAudioTrack = mMediaPlayer.getAudioTrack();
            int nAudioCount = mMediaPlayer.getAudioTrackCount();

            ArrayList<String> description = new ArrayList<String>();
            mMediaPlayer.getAudioDescription(description);

            for (int i = 0; i < nAudioCount; i++) {

                String desc = description.get(i);

                if (i == 0) {
                    desc = getString(R.string.s_menu_disable);
                }

                MenuItem trackMenuItem = subMenu.add(
                        R.id.group_audio_tracks,
                        (AUDIO_TRACK_BASE_ID + i),
                        (AUDIO_TRACK_BASE_ID + i),
                        desc);

                if (i == nCurrentAudioTrack) {
                    trackMenuItem.setChecked(true);
                }

            }

            subMenu.setGroupCheckable(R.id.group_audio_tracks, true, true);

        }

        MenuItem itemSeekTo = menu.getItem(MENU_INDEX_GOTO_POS);
        // Go-to-position needs a seekable player with a known duration, the same condition
        // refreshControls uses for the seek bar.
        if (mMediaPlayer.isSeekable() && mMediaPlayer.getDuration() > 0) {
            itemSeekTo.setEnabled(true);
        } else {

            itemSeekTo.setEnabled(false);
        }

        MenuItem itemPrograms = menu.getItem(MENU_INDEX_PROGRAMS);

        int programCount = mMediaPlayer.getProgramCount();
        // Programs are offered only when there are more than one. The loop runs over the
        // descriptions, not over getProgramCount.
        if (programCount > 1) {
            itemPrograms.setEnabled(true);
            SubMenu subMenu = itemPrograms.getSubMenu();
            subMenu.removeGroup(R.id.group_program);

            int currentProgram = mMediaPlayer.getProgram();

            ArrayList<String> description = new ArrayList<String>();
            mMediaPlayer.getProgramDescription(description);

            for (int i = 0; i < description.size(); i++) {
                String desc = description.get(i);
                MenuItem programMenuItem = subMenu.add(
                        R.id.group_program,
                        (PROGRAM_BASE_ID + i),
                        (PROGRAM_BASE_ID + i),
                        desc);

                if (i == currentProgram) {
                    programMenuItem.setChecked(true);
                }
            }
            subMenu.setGroupCheckable(R.id.group_program, true, true);
        } else {

            itemPrograms.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRv = true;

        int nMenuID = item.getItemId();

        // Ranges are checked from the lowest base up, and the offset is the track or program
        // index. Dynamic items return true without calling super; fixed items go through the
        // switch and then super.
        if (nMenuID >= SUBTITLE_TRACK_BASE_ID && nMenuID < AUDIO_TRACK_BASE_ID) {

            mMediaPlayer.setSubtitle(nMenuID - SUBTITLE_TRACK_BASE_ID);
            item.setChecked(true);

        } else if (nMenuID >= AUDIO_TRACK_BASE_ID && nMenuID < PROGRAM_BASE_ID) {
            mMediaPlayer.setAudioTrack(nMenuID - AUDIO_TRACK_BASE_ID);
            item.setChecked(true);

        } else if (nMenuID >= PROGRAM_BASE_ID && nMenuID < MAX_MENU_BASE_ID) {
            mMediaPlayer.setProgram(nMenuID - PROGRAM_BASE_ID);
            item.setChecked(true);

        } else {

            switch (nMenuID) {

                case R.id.menu_open_subtitle_file:

                    // Request code 1 matches the subtitle branch in onActivityResult.
                    startActivityForResult(new Intent(this, FileBrowserActivity.class), 1);
                    break;
                case R.id.menu_show_volume_control:
                {
                    mVolumeView.setVisibility(View.VISIBLE);
                }
                break;
                case R.id.menu_go_to_position: {
                    long lDuration = mMediaPlayer.getDuration();
                    long lPosition = mMediaPlayer.getPosition();
                    SeekToDialog dlg = new SeekToDialog(this, this, lPosition, lDuration);
                    dlg.show();
                }
                break;
                case R.id.menu_stop:

                    finish();
                    break;

                case R.id.menu_brightness:
                {
                    mBrightnessView.setVisibility(View.VISIBLE);
                }
                break;
            }

            bRv = super.onOptionsItemSelected(item);
        }

        return bRv;
    }


    /**
     * Only SeekToDialog passes this activity as its dialog listener, so the cast holds. The other
     * dialogs use their own listeners.
     */
    public void onClick(DialogInterface dlg, int id) {

        if (id == AlertDialog.BUTTON_POSITIVE) {

			SeekToDialog gtDlg = (SeekToDialog) dlg;
			long lTime = gtDlg.getTimeMs();
            mMediaPlayer.seekTo(lTime);
		}
	}

    private void setupPlayer() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String charSet = prefs.getString("pref_key_subtitle_charset", "UTF-8");
        String sColor = prefs.getString("pref_key_subtitle_color", "#FFFFFF");
        // Alpha is masked off, so "#80FF0000" becomes 0xFF0000; only the RGB part reaches the
        // player.
        int iColor = Color.parseColor(sColor);
        iColor = (iColor & 0xFFFFFF);
        int nFontSizeType = Integer.parseInt(
                prefs.getString("pref_key_subtitle_text_size", "0"));

        MediaPlayerBase.PlayerSettings settings = new MediaPlayerBase.PlayerSettings();
        settings.mCharset = charSet;
        settings.mColor = iColor;
        settings.mFontSize = nFontSizeType;
        settings.fontPath = "/system/fonts/DroidSansFallback.ttf";
        settings.mIsShow =  prefs.getBoolean("pref_key_show_hide_subtitle", true);
        // The language default is the locale's first two characters; a locale string of "en_US"
        // gives "en".
        String defaultLanguage = Locale.getDefault().toString().substring(0,2);
        settings.audioLanguageCode = prefs.getString("pref_key_dvd_audio_language", defaultLanguage);
        settings.subtitleLanguageCode = prefs.getString("pref_key_dvd_subtitle_language", defaultLanguage);

        mMediaPlayer.setPlayerSettings(settings);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                // The chosen subtitle path is attached to the running player, with no rebuild.
                String path = data.getExtras().getString("path");
                mMediaPlayer.setSubtitleFile(path);

            }
        }
        else if (requestCode == REQUEST_CODE_TV_GUIDE){
            if (resultCode == RESULT_OK){
                int selectedIndex = data.getIntExtra("channelIndex", -1);
                // Switching happens only for a valid index that differs from the current one;
                // replay then rebuilds the player for the new index.
                if (selectedIndex >= 0 && selectedIndex != mCurrentIndex){
                    mCurrentIndex = selectedIndex;
                    replay();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Stored as a string preference, parsed here; callers expect 0 to 5.
     */
    private int getVideoSizeMode() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int mode = Integer.parseInt(
                prefs.getString(
                        "pref_key_video_size", "0"));
        return mode;
    }

    private void setVideoSizeMode(int mode) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_key_video_size", Integer.toString(mode));
        // commit writes synchronously, so the getVideoSizeMode call that follows in
        // changeSurfaceSize already sees the new mode.
        editor.commit();

    }

    private void setVideoModeButtonIcon() {

        int nVideoSizeMode = getVideoSizeMode();
        mImageButtonVideoMode.setImageDrawable(mDrawableVideoMode[nVideoSizeMode]);
    }

    private void refreshControls() {

        boolean hasVideo = mMediaPlayer.hasVideo();

        mImageButtonVideoMode.setEnabled(hasVideo);

        boolean enabled;

        // Seek bar, play and skip buttons are enabled only for a seekable item with a positive
        // duration, for example not for a live stream reporting 0.
        if (mMediaPlayer.isSeekable() && mMediaPlayer.getDuration() > 0) {
            enabled = true;
        } else {
            enabled = false;
        }

        mSeekBarProgress.setEnabled(enabled);
        mImageButtonPlay.setEnabled(enabled);
        mImageButtonRewind.setEnabled(enabled);
        mImageButtonForward.setEnabled(enabled);

    }

    private void refreshSpeed() {

        int speed = mMediaPlayer.getDownloadSpeed();
        // A speed of 0 or less hides the label with INVISIBLE, keeping its space in the layout.
        if (speed > 0) {
            if (!mTextViewSpeed.isShown()) {
                mTextViewSpeed.setVisibility(View.VISIBLE);
            }
            mTextViewSpeed.setText(String.format(getString(R.string.text_format_speed), speed));
        } else {
            if (mTextViewSpeed.isShown()) {
                mTextViewSpeed.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean bRv = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.play();
                }

                bRv = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:

                bRv = true;
                finish();

                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                forwardOrRewind(true);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                forwardOrRewind(false);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                playNextOrPrevious(true);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playNextOrPrevious(false);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:

                mMediaPlayer.navigate(3);
                bRv = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                mMediaPlayer.navigate(4);
                bRv = true;
                break;

            case KeyEvent.KEYCODE_BACK:

                // Back first hides any visible panels and consumes the key. With nothing to hide,
                // the decode flags are reset, the player is destroyed and bRv stays false, so
                // super handles the key and the default back behaviour proceeds.
                bRv = toggleVisiableControlBar(true, false);
                if (!bRv) {
                    Log.d(TAG,"KEYCODE_BACK!!!");
                    mMediaPlayer.resetDecodeFlags();
                    destroyMediaPlayer();
                    setResult(RESULT_OK);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:

                mMediaPlayer.navigate(0);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:

                mMediaPlayer.navigate(1);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                mMediaPlayer.navigate(2);

                bRv = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                // With preference 0 the volume keys change volume; any other value turns them into
                // track keys, volume up going to the previous item and volume down to the next.
                int volMode = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(this).
                                getString("pref_key_volume_key_action", "0"));
                if(volMode == 0){
                    volumeUpDown(true);
                }
                else{
                    playNextOrPrevious(false);
                }

                bRv = true;
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                int volMode = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(this).
                                getString("pref_key_volume_key_action", "0"));
                if(volMode == 0){
                    volumeUpDown(false);
                }
                else{
                    playNextOrPrevious(true);
                }

                bRv = true;
            }
            break;
        }

        // Handled keys return true without reaching super; everything else, back included when
        // nothing was hidden, goes to super.
        return !bRv ? super.onKeyDown(keyCode, event) : true;
    }

    /**
     * Steps the volume bar by 2 percent, clamped to 0 to 100 (99 up gives 100), sets the stream
     * volume from it, shows the volume panel and restarts the hide timer.
     */
    private void volumeUpDown(boolean up){
        int curVol = mVolumeBar.getProgress();
        curVol += (up ? 2 : -2);
        if (curVol < 0){
            curVol = 0;
        }
        if(curVol > 100){
            curVol = 100;
        }

        int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int intVol = curVol * maxVol / 100;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,intVol,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mVolumeBar.setProgress(curVol);
        mVolumeView.setVisibility(View.VISIBLE);
        if (mIsAutoHide) {
            sendAutoHideMsg(true);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search over the player.
        return false;
    }

    /**
     * Saves the position and tears down before building again, so resume data is up to date for
     * the new player.
     */
    private void replay(){
        destroyMediaPlayer();
        createMediaPlayer();
    }

    private void onMediaPlayerError() {

        // The item name is preferred in messages, falling back to the path.
        String file = mPlayList.get(mCurrentIndex).getName();
        if (file == null) {
            file = mPlayList.get(mCurrentIndex).getPath();
        }
        int stopAction = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).
                getString("pref_key_play_failure_action", "0"));
        // Preference 2 shows a toast and moves on without asking. 0 and 1 show the dialog, and
        // only 0 adds a play-next button. Any other value does nothing.
        switch (stopAction){
            case 2: // Promote and to play next
            {
                Log.d(TAG, "Failed to play " + file);
                String strPromote = getString(R.string.msg_failed_to_play);
                strPromote = String.format(strPromote, file);
                strPromote += isLastMediaFile() ? getString(R.string.msg_stop_playback) : getString(R.string.msg_play_next);
                Toast toast = Toast.makeText(this, strPromote, Toast.LENGTH_SHORT);
                toast.show();
                if (!isLastMediaFile()) {
                    playNextOrPrevious(true);
                } else {
                    finish();
                }
            }
            break;
            case 0:
            case 1:
                showPromptDialog(stopAction);
                break;
        }

    }

    /**
     * Play again first offers the source picker when there are several alternatives and replays
     * only when there are not; play next finishes at the end of the list; stop finishes.
     */
    private DialogInterface.OnClickListener mPlaybackFailureClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                {
                    if(!onMediaSource()) {
                        replay();
                    }
                }
                break;
                case DialogInterface.BUTTON_NEUTRAL:{
                    if(!isLastMediaFile())
                        playNextOrPrevious(true);
                    else
                        finish();
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };

    private void showPromptDialog(int lastResult){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_playback_failure);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setMessage(R.string.msg_playback_failed_choose);

        builder.setPositiveButton(R.string.title_button_play_again, mPlaybackFailureClickListener);

        if(lastResult == 0){
            builder.setNeutralButton(R.string.title_button_play_next, mPlaybackFailureClickListener);
        }

        builder.setNegativeButton(R.string.title_button_stop,mPlaybackFailureClickListener);

        AlertDialog dlg = builder.create();
        // Not cancelable, so the user has to pick one of the buttons; back cannot dismiss it.
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Returns false when the item has fewer than two alternatives, which the failure dialog uses
     * to fall back to a plain replay.
     */
    private boolean onMediaSource(){

        boolean isReturnValue = true;

        MediaItem item = mPlayList.get(mCurrentIndex);

        UrlInfo urls[] = item.getUrlInfo();
        if(urls != null && urls.length > 1) {

            String sources[] = new String[urls.length];
            int iCurrent = 0;
            for(int i = 0; i < urls.length; i++){
                // Labels number the sources from 1 and add resolution and bitrate; the entry whose
                // URL equals the path, ignoring case, is preselected, otherwise the first.
                sources[i] = String.format(getString(R.string.format_source), i + 1);
                sources[i] += getString(R.string.media_info_resolution) +
                        "(" + urls[i].getWidth() + "x" + urls[i].getHeight() + ") ";
                sources[i] += getString(R.string.media_info_bitrate) +
                        " (" + urls[i].getBitrate() + "kbps )";
                if (item.getPath().equalsIgnoreCase(urls[i].getUrl())){
                    iCurrent = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_select_stream_source);
            builder.setSingleChoiceItems(sources, iCurrent, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    MediaItem mediaItem = mPlayList.get(mCurrentIndex);
                    UrlInfo urls[] = mediaItem.getUrlInfo();
                    // The choice sets the path and replays, which resaves the position through
                    // destroyMediaPlayer; the dialog closes either way.
                    if(item < urls.length)
                    {
                        mediaItem.setPath(urls[item].getUrl());
                        mediaItem.setDirty(true);
                        mediaItem.setSaveAll(false);
                        replay();
                    }
                    mSelectUrlDlg.dismiss();
                }
            });
            mSelectUrlDlg = builder.create();
            mSelectUrlDlg.show();
        }
        else {
            isReturnValue = false;
        }

        return isReturnValue;
    }

    /**
     * Works in two modes set by setCurrentIndex before execute: with an index of 0 or more it
     * sniffs that alternative's stream URL; with -1 it times every alternative and picks the
     * fastest. Both modes end by writing the item's path and calling createMediaPlayer again.
     */
    public class UrlReachableTask extends AsyncTask<MediaItem, Integer, Boolean> {

        private MediaItem mMediaItem = null;
        private int mIndex = -1;
        private String mStreamUrl = null;

        /**
         * Must be called before execute, because doInBackground reads mIndex on the worker thread.
         */
        public void setCurrentIndex(int index) {
            mIndex = index;
        }

        @Override
        protected void onPreExecute() {

            MediaItem item = mPlayList.get(mCurrentIndex);
            String itemName = item.getName();
            if (itemName == null) {
                itemName = "";
            }

            mBufferingLayout.setVisibility(View.VISIBLE);

            String status = String.format(getString(R.string.text_url_reachable_test), itemName);
            mTextViewStatus.setVisibility(View.VISIBLE);
            mTextViewStatus.setText(status);

            mProgressBarPrepairing.setVisibility(View.VISIBLE);

        }

        protected Boolean doInBackground(MediaItem... items) {

            mMediaItem = items[0];

            boolean bRv = true;

            UrlInfo[] urlInfo = items[0].getUrlInfo();

            if (mIndex >= 0) {

                // createSniffer returns null for any rule other than "3TV"; such a URL is left
                // unresolved, as a failed sniff is.
                StreamUrlSnifferBase sniffer = createSniffer(urlInfo[mIndex]);
                if (sniffer != null) {
                    sniffer.setBaseUrl(urlInfo[mIndex].getUrl());
                    sniffer.setProtocol(urlInfo[mIndex].getProtocol());
                    mStreamUrl = sniffer.getStreamUrl();
                }
            }
            else {
                // Each alternative is probed with a 1000 ms timeout, and only a non-negative
                // result is stored, so an unreachable entry keeps whatever elapse time it had
                // before.
                for (UrlInfo info : urlInfo) {
                    long elipse = Utils.addrIsReachable(info.getUrl(), 1000);
                    if (elipse >= 0) {
                        info.setElapseTime((int) elipse);
                    }
                    Log.d(TAG, "Detect result " + elipse);
                }
            }

            // Always returns true; onPostExecute does not read the result.
            return bRv;
        }

        protected void onPostExecute(Boolean result) {

            if(isCancelled()){
                Log.d(TAG,"Oh, cancelled forget it");
            }
            else {
                // A sniff writes its URL even if it is null. With a null path, the next
                // createMediaPlayer takes the reachability-test route.
                if (mIndex >= 0) {
                    mIsUrlTimeOut = false;
                    mMediaItem.setPath(mStreamUrl);
                }
                else {
                    // Picks the alternative with the smallest measured time, skipping widths over
                    // 400 on non-ARMv7 CPUs. Times [120, 80, -1] choose index 1. If nothing
                    // qualifies, index 0 is used.
                    int index = 0;
                    int bestIndex = 0;
                    int baseElapse = Integer.MAX_VALUE;
                    UrlInfo[] urlInfo = mMediaItem.getUrlInfo();
                    for (UrlInfo info : urlInfo) {
                        //For big resolution, avoid to select it for low CPU configuration device
                        if (info.getWidth() > 400 && !mIsCpuPowerful) {

                        } else {
                            int time = info.getElapseTime();
                            // Unset values (-1) are ignored; every measurement, 0 too, competes.
                            if (time >= 0 && time < baseElapse) {
                                baseElapse = info.getElapseTime();
                                bestIndex = index;
                            }
                        }
                        index++;
                    }

                    mMediaItem.setPath(urlInfo[bestIndex].getUrl());
                }
                mProgressBarPrepairing.setVisibility(View.INVISIBLE);
                mTextViewStatus.setVisibility(View.INVISIBLE);
                mBufferingLayout.setVisibility(View.INVISIBLE);

                mMediaItem.setDirty(true);
                mMediaItem.setSaveAll(false);

                // The new path normally matches an alternative, so this call plays it, or sniffs
                // it if that entry has a rule.
                createMediaPlayer();
            }
        }

        /**
         * Returns a sniffer only for the rule "3TV", matched ignoring case; any other rule, or
         * none, gives null.
         */
        private StreamUrlSnifferBase createSniffer(UrlInfo info) {
            StreamUrlSnifferBase sniffer = null;
            String rule = info.getRule();
            if (rule != null) {
                if (rule.equalsIgnoreCase("3TV")) {
                    sniffer = new StreamUrlSniffer3Tv();
                }
            }
            return sniffer;
        }
    }

    /**
     * Steps brightness by 3 percent, clamped to 0 to 100, applies it, shows the brightness panel
     * and moves the bar. The bar change calls setBrightness again with the same value.
     */
    private void brightnessUpDown(boolean isUp){

        int brightness = mBrightnessBar.getProgress();
        brightness += (isUp ? 3 : -3);
        if (brightness < 0){
            brightness = 0;
        }
        if (brightness > 100){
            brightness = 100;
        }

        setBrightness(brightness);

        if (!mBrightnessView.isShown()){
            mBrightnessView.setVisibility(View.VISIBLE);
        }
        mBrightnessBar.setProgress(brightness);
    }

    private void setBrightness(int brightness){
        // Adds 10 and caps at 100, so the window never goes fully dark: 0 becomes 0.10 and 95
        // becomes 1.0. The raw bar value, without the offset, is what gets stored.
        int nNewBrightness = brightness + 10  <= 100 ? brightness + 10: 100;
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.screenBrightness = nNewBrightness / 100.0f;
        getWindow().setAttributes(localLayoutParams);

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("key_last_brightness",brightness);
        editor.commit();
    }

    private GestureDetector.OnGestureListener mGestureListener = new
            GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean handle = false;
            // x and y are measured from the gesture's starting point, not from the last step, and
            // onScroll fires repeatedly during one drag, so every callback steps once more.
            float x = e2.getX() - e1.getX();
            float y = e2.getY() - e1.getY();

            //only mostly vertical scrolls are handled
            if(Math.abs(y / x) <= 1){
                return false;
            }

            // The outer quarters of the screen are the zones: with width 800, x below 200 changes
            // brightness and x from 600 changes volume. Upward movement (y below 0) increases the
            // value.
            if(e2.getX() < mScreenWidth / 4 ){
                //brightness down up
                brightnessUpDown(y < 0);
                handle = true;
            }
            else if (e2.getX() >= ( mScreenWidth *3 / 4)){
                volumeUpDown(y < 0);
                handle = true;
            }

            return handle;
        }


    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        // Only a press is handled here; moves and releases go only to the gesture detector at the
        // end.
        if (action == MotionEvent.ACTION_DOWN) {

            boolean isProcessed = false;

            MediaItem item = mPlayList.get(mCurrentIndex);

            if (item.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
                // While a DVD shows a menu (title 0), the press tries to hit a menu button at the
                // raw screen coordinates; it counts as handled only if a title then starts.
                if (mMediaPlayer.getTitle() == 0) {
                    float ratio = event.getRawX();
                    float top = event.getRawY();
                    mMediaPlayer.selectDVDMenuButton((int) ratio, (int) top);
                    Log.d(TAG, "call selectDVDMenuButton");
                    if (mMediaPlayer.getTitle() > 0) {
                        isProcessed = true;
                        Log.d(TAG, "DVD menu selected");
                    }
                    else{
                        Log.d(TAG, "DVD menu not selected");
                    }
                }
            }

            if (!isProcessed) {
                // Panels just shown start the hide timer; panels just hidden cancel it.
                Boolean isShow = toggleVisiableControlBar(false, false);
                if (mIsAutoHide) {
                    if (!isShow) {
                        sendAutoHideMsg(true);
                    } else {
                        sendAutoHideMsg(false);
                    }
                }
            }
        }

        // Every event reaches the gesture detector, even a press already handled above.
        return mGestureDetector.onTouchEvent(event);
    }

    private boolean isStartByV5List(){
        // Any of the four extract fields differing from its default marks playback as externally
        // started; a playlist start leaves all four at their defaults.
        return mExtractDuration != 0 ||
               mExtractPosition != 0 ||
               mExtractReference != null ||
               mExtractTitle != null;
    }

    public class ScreenReceiver extends BroadcastReceiver {
        /**
         * Keeps the last state seen, so a broadcast that is neither action reuses it.
         */
        private boolean screenOff;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                screenOff = false;
            }
            Log.d(TAG, "get Screen off " + screenOff);
            // Screen-off tears down the player only for video that is playing; unlocking rebuilds
            // it when there is none, so a paused player stays as it is.
            if (screenOff) {
                if(mMediaPlayer.hasVideo() &&
                        mMediaPlayer.isPlaying()){
                    destroyMediaPlayer();
                }
            } else {
                // On unlock, a player is created only when the manager reports state -1.
                if(mMediaPlayer.getMediaState() == -1) {
                    createMediaPlayer();
                }
            }
        }
    }
}
