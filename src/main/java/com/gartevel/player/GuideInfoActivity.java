/*
 * Shows a program guide: a channel picker (a ListView when the layout has one, otherwise a
 * Spinner) beside the selected channel's programs for one week day. Every channel change, day step
 * or dialog day choice goes through selectChannel. It updates the day title and, when the channel
 * has a guide id, asks GuideDataManager for the guide. The download listener then swaps in
 * mGuides, which ProgramListAdapter reads directly, and scrolls to the airing program. Tapping the
 * airing program or the play button either returns the channel index to the caller (dialog mode)
 * or launches PlayerActivity, and channel position and day survive recreation through the
 * saved-state bundle.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class GuideInfoActivity extends Activity {
    private static final String TAG = "GuideInfoActivity";
    /**
     * Key for the channel index in saved state, in the CURRENT_CHANNEL extra bundle and in the
     * result intent returned in dialog mode.
     */
    public static final String CHANNEL_INDEX = "channelIndex";
    /**
     * Boolean intent extra; when true the custom theme is not applied and playing returns a result
     * instead of launching the player.
     */
    public static final String THEME_DIALOG = "themeDialog";
    /**
     * Intent extra holding a Bundle whose CHANNEL_INDEX entry picks the starting channel, taking
     * priority over a saved index.
     */
    public static final String CURRENT_CHANNEL = "currentChannel";
    private static final String WEEK_DAY = "weekDay";
    
    /**
     * Computed once when the class loads and ordered Monday first, so a week day d (1..7) sits at
     * index d - 1, as the select-day dialog expects.
     */
    private static String[] WEEK_DAY_NAMES = {
        DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_LONG),
        DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_LONG)
    };
    
    /**
     * Stays null in layouts without the channel list, where the spinner is used instead;
     * mChannelAdapter is then null too, which selectChannel checks.
     */
    private ListView mChannelList = null;
    private ChannelListAdapter mChannelAdapter = null;
    private ListView mProgramList = null;
    private ProgramListAdapter mProgramAdapter = null;
    private TextView mChannelName = null;
    private TextView mProgramTitle = null;
    private TextView mTextViewNoGuide = null;
    
    /**
     * Channel positions in both the list and the spinner are indices into this shared list.
     */
    private MediaItemList mList = DataProviderManager.getInstance().getList();
    /**
     * Programs of the selected channel and day; replaced as a whole by the download callback and
     * read live by ProgramListAdapter, so it must be followed by notifyDataSetChanged.
     */
    private ArrayList<GuideInfo> mGuides = new ArrayList<GuideInfo>();
    /**
     * The airing program; rows are matched to it by start time to highlight them and to decide
     * whether a tap plays.
     */
    private GuideInfo mCurrentGuideInfo = null;
    private int mCurrentChannelPosition = 0;
    /**
     * Week day 1..7; 0 means not yet chosen and is replaced in onCreate by today's week day.
     */
    private int mCurrentWeek = 0;
    private ProgressDialog mDownloadGuideProgressDlg = null;
    private AlertDialog mWeekDayDlg = null;
    private boolean mDialogMode = false;
    
    private ImageButton mImageButtonGuidePlay = null;
    
    private AdapterView.OnItemClickListener mChannelListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectChannel(position, mCurrentWeek);
        }
    };

    /**
     * Only the row whose start time equals the airing program's start time starts playback; taps
     * on other rows do nothing.
     */
    private AdapterView.OnItemClickListener mProgramListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mCurrentGuideInfo != null
                    && mProgramAdapter.getItem(position).getStartTime() == mCurrentGuideInfo.getStartTime()) {
                startPlayerActitiy();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // A download still running when the screen goes leaves no dialog on its window.
        if (mDownloadGuideProgressDlg != null) {
            mDownloadGuideProgressDlg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * In the spinner layout onCreate does not call selectChannel itself, so the guide load for the
     * starting channel comes through this callback.
     */
    private AdapterView.OnItemSelectedListener mChannelSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectChannel(position, mCurrentWeek);
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Begin shows a progress dialog; end dismisses it, toggles the empty text, swaps in the new
     * list and scrolls to the airing program.
     */
    private OnGuideDownloadListener mGuideDownloadListener = new OnGuideDownloadListener() {
        @Override
        public void onGuideDownloadEnd(String name, ArrayList<GuideInfo> guides, Object object) {
            if (mDownloadGuideProgressDlg != null) {
                mDownloadGuideProgressDlg.dismiss();
            }
            
            if (guides != null && guides.size() > 0) { 
                mTextViewNoGuide.setVisibility(View.GONE);
            } else {
                mTextViewNoGuide.setVisibility(View.VISIBLE);
            }
            
            mCurrentGuideInfo = GuideDataManager.getCurrentGuide(name);
            // A null result becomes an empty list so the adapter's getCount never sees null.
            mGuides = guides != null ? guides : new ArrayList<GuideInfo>();
            mProgramAdapter.notifyDataSetChanged();

            // Scrolls to the first row whose start time matches, e.g. the airing program is third
            // → setSelection(2); with no match the scroll position is left as it was.
            if (mCurrentGuideInfo != null && guides != null) {
                for (int i=0; i<guides.size(); i++) {
                    if (mCurrentGuideInfo.getStartTime() == guides.get(i).getStartTime()) {
                        mProgramList.setSelection(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onGuideDownloadBegin(Object object) {
            // A new dialog per download; only the latest is kept in the field, which
            // onGuideDownloadEnd and onDestroy dismiss.
            mDownloadGuideProgressDlg = new ProgressDialog(GuideInfoActivity.this);
            mDownloadGuideProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDownloadGuideProgressDlg.setTitle(R.string.title_download_guide);
            mDownloadGuideProgressDlg.setMessage(getString(R.string.msg_download_guide));
            mDownloadGuideProgressDlg.show();
        }
    };
    
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // One listener shared by the three day buttons, dispatched by view id.
            switch (v.getId()) {
            case R.id.button_prev_day:
                nextOrPrevDay(false);
                break;
            case R.id.button_select_week:
                showSelectDayDialog();
                break;
            case R.id.button_next_day:
                nextOrPrevDay(true);
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        
        boolean isDialog = false;
        Intent intent = getIntent();
        if (intent != null) {
            isDialog = intent.getBooleanExtra(THEME_DIALOG, false);
        }
        
        // The theme must be set before super.onCreate and setContentView to take effect; dialog
        // mode keeps the theme the activity already has.
        if (! isDialog) {
            setTheme(R.style.Theme_CustomTitle_Light);
        }
        
        mDialogMode = isDialog;
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_guide_info);
        
        ImageButton btnSearch = (ImageButton) findViewById(R.id.ActionBar_Search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        onSearchRequested();
				
			}
		});

        mChannelList = (ListView) findViewById(R.id.list_view_channels);
        
        Spinner spChanneList = (Spinner) findViewById(R.id.spinner_channel_list);
        
        // The layout decides the picker. The spinner gets channel names copied from mList in the
        // same order, so a spinner position is also an mList index.
        if (mChannelList != null) {
            mChannelAdapter = new ChannelListAdapter(this, R.layout.list_item_channellist);
            mChannelList.setAdapter(mChannelAdapter);
            mChannelList.setOnItemClickListener(mChannelListItemClickListener);
        } else {
            ArrayList<String> channels = new ArrayList<String>();
            for (int i=0 ; i<mList.size() ; i++) {
                channels.add(mList.get(i).getName());
            }
                        
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spChanneList.setAdapter(adapter);
            spChanneList.setOnItemSelectedListener(mChannelSpinnerSelectedListener);
        }
        
        // Start channel priority: 0 by default, then the saved index, then the CURRENT_CHANNEL
        // bundle from the intent, which wins.
        int channelIndex = 0;
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt(CHANNEL_INDEX);
            // A missing key reads as 0, which the check further down treats as "no day chosen".
            mCurrentWeek = savedInstanceState.getInt(WEEK_DAY);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Bundle b = extras.getBundle(CURRENT_CHANNEL);
            if (b != null) {
                channelIndex = b.getInt(CHANNEL_INDEX);
            }
        }
        
        // Used only to show the starting channel name before any selection is made.
        MediaItem item = mList.get(channelIndex);
     
        mChannelName = (TextView) findViewById(R.id.text_view_channel_title);
        if (mChannelName != null) {
            mChannelName.setText(item.getName());
        }

        
        mProgramList = (ListView) findViewById(R.id.list_view_programes);
        mProgramAdapter = new ProgramListAdapter(this, R.layout.list_item_programlist);
        mProgramList.setAdapter(mProgramAdapter);
        mProgramList.setOnItemClickListener(mProgramListItemClickListener);
        
        mProgramTitle = (TextView) findViewById(R.id.text_view_guide_title);
        mTextViewNoGuide = (TextView) findViewById(R.id.listview_empty);
        mImageButtonGuidePlay = (ImageButton) findViewById(R.id.button_no_guide_play);
        mImageButtonGuidePlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startPlayerActitiy();
            }
        });
        
        ImageButton btnPrevDay = (ImageButton) findViewById(R.id.button_prev_day);
        btnPrevDay.setOnClickListener(mButtonClickListener);

        ImageButton btnNextDay = (ImageButton) findViewById(R.id.button_next_day);        
        btnNextDay.setOnClickListener(mButtonClickListener);
        
        ImageButton btnWeek = (ImageButton) findViewById(R.id.button_select_week);
        btnWeek.setOnClickListener(mButtonClickListener);
        
        
        // Defaults to today's week day only when no day came from saved state.
        if (mCurrentWeek == 0) {
            mCurrentWeek = Utils.getWeekDay(System.currentTimeMillis());
        }

        // Spinner: setSelection leads to the listener's selectChannel. List: load directly, then
        // scroll the list to that row.
        if (spChanneList != null) {
            spChanneList.setSelection(channelIndex);
        } else {
            selectChannel(channelIndex, mCurrentWeek);
            mChannelList.setSelection(channelIndex);
        }
        
        
    }
    
    /**
     * Records the day and channel, refreshes the title and the channel highlight, then either
     * starts a guide download or, for a channel with a null or empty guide id, hides the program
     * list and shows the empty text with a play button.
     */
    private void selectChannel(int channelIndex, int day) {
        mCurrentWeek = day;
        // Done first so the title shows the new day even when the channel has no guide.
        refreshProgramTime();
        
        MediaItem item = mList.get(channelIndex);
        String guideId = item.getGuideId();
        mCurrentChannelPosition = channelIndex;
        if (mChannelName != null) { 
            mChannelName.setText(item.getName());
        }
        if (mChannelAdapter != null) {           
            // Redraws rows so getView recolors the newly current channel.
            mChannelAdapter.notifyDataSetChanged();
        }
       
        if (guideId != null && guideId.length() > 0) {
            mTextViewNoGuide.setVisibility(View.GONE);
            mImageButtonGuidePlay.setVisibility(View.GONE);
            mProgramList.setVisibility(View.VISIBLE);
            GuideDataManager gdManager = new GuideDataManager();
            // mGuides is not cleared here; the previous rows stay until onGuideDownloadEnd
            // replaces them.
            gdManager.getGuideInfo(guideId, day, true, true, item, mGuideDownloadListener);
        } else {
            mTextViewNoGuide.setVisibility(View.VISIBLE);
            mImageButtonGuidePlay.setVisibility(View.VISIBLE);
            mProgramList.setVisibility(View.GONE);
        }        
    }

    private void refreshProgramTime() {
        // Utils.getTimeFormWeekDay turns the 1..7 day into a time that DateUtils formats with the
        // weekday shown.
        String dateStr = DateUtils.formatDateTime(this, 
                Utils.getTimeFormWeekDay(mCurrentWeek), DateUtils.FORMAT_SHOW_WEEKDAY);
        mProgramTitle.setText(dateStr);
        
    }

    /**
     * Dialog mode returns CHANNEL_INDEX with RESULT_OK and closes; otherwise PlayerActivity is
     * started with a "playlist" bundle holding the index and automatic decoder mode, and this
     * activity stays underneath.
     */
    private void startPlayerActitiy() {
        if (mDialogMode) {
            Intent intent = new Intent();
            intent.putExtra(CHANNEL_INDEX, mCurrentChannelPosition);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(GuideInfoActivity.this,
                    PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", mCurrentChannelPosition);
            bundle.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);

            intent.putExtra("playlist", bundle);
            startActivity(intent);
        }        
    }
    
    // Week days run from 1 (Monday) to 7 (Sunday).
    private void nextOrPrevDay(boolean nextOrPrev) {
        // No wrap-around: next on Sunday (7) and previous on Monday (1) leave the day unchanged
        // and skip the reload.
        if (nextOrPrev && mCurrentWeek >= 7) {
            return;
        }
        if (!nextOrPrev && mCurrentWeek <= 1) {
            return;
        }
        
        if (nextOrPrev) {
            mCurrentWeek++;
        } else {
            mCurrentWeek--;
        }
        
        selectChannel(mCurrentChannelPosition, mCurrentWeek);
    }
    
    private void showSelectDayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_week);
        // The zero-based names array is offset by one: Wednesday (3) preselects item 2, and a tap
        // on item which maps back to day which + 1.
        builder.setSingleChoiceItems(WEEK_DAY_NAMES, mCurrentWeek - 1, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectChannel(mCurrentChannelPosition, which + 1);
                // The dialog is held in a field because this listener is built before the dialog
                // that it must close.
                mWeekDayDlg.dismiss();
            }
        });
        mWeekDayDlg = builder.create();
        mWeekDayDlg.show();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration itself happens in onCreate from the same bundle.
        Log.d(TAG, "onRestoreInstanceState");
        
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        
        // Read back in onCreate as the start channel and day.
        outState.putInt(CHANNEL_INDEX, mCurrentChannelPosition);
        outState.putInt(WEEK_DAY, mCurrentWeek);
        
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads mList directly instead of ArrayAdapter's own storage, so the row count follows the
     * shared channel list.
     */
    private class ChannelListAdapter extends ArrayAdapter<MediaItem> {

        public ChannelListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public MediaItem getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_channellist,
                        parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.text_view_channel_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            MediaItem item = getItem(position);
            holder.name.setText(item.getName());
            // The current channel's row gets the action-bar color; all others use the primary
            // light text color.
            if (mCurrentChannelPosition == position) {
                holder.name.setTextColor(getResources().getColor(R.color.actionbar_text));
            } else {
                holder.name.setTextColor(getResources().getColor(R.color.primary_text_light));
            }

            return view;
        } 
        
        private class ViewHolder {
            TextView name;
        }
    }
    
    /**
     * Reads the mGuides field on every call, so it follows the list the download callback swaps in
     * once notified.
     */
    private class ProgramListAdapter extends ArrayAdapter<GuideInfo> {

        public ProgramListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        
        @Override
        public int getCount() {
            return mGuides.size();
        }

        @Override
        public GuideInfo getItem(int position) {
            return mGuides.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_programlist, parent, false);
                holder = new ViewHolder();
                holder.play_now = (ImageView) view.findViewById(R.id.image_view_play_now);
                holder.start_time = (TextView) view.findViewById(R.id.text_view_start_time);
                holder.program_name = (TextView) view.findViewById(R.id.text_view_program);
                holder.playing_progress = (ProgressBar) view.findViewById(R.id.progress_bar_playing);
 
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            GuideInfo guide = getItem(position);
            
            Time time = new Time();
            // Time converts the start millis to local fields; "%02d" pads them, e.g. 9:05 →
            // "09:05".
            time.set(guide.getStartTime());
            holder.start_time.setText(String.format("%02d:%02d",time.hour,time.minute));
            holder.program_name.setText(guide.getProgramName());
            
            if (mCurrentGuideInfo != null && guide.getStartTime() == mCurrentGuideInfo.getStartTime()) {
                holder.play_now.setVisibility(View.VISIBLE);
                holder.playing_progress.setVisibility(View.VISIBLE);

                // Progress is elapsed time over the slot, where the slot ends at the next
                // program's start: start 20:00, next 21:00 (3,600,000 ms), now 20:15 → 900,000 ms
                // played → 25.
                long played_time = System.currentTimeMillis() - guide.getStartTime();
                long duration = 0;
                if (position + 1 < getCount()) {
                    duration = getItem(position+1).getStartTime()
                            - guide.getStartTime();
                } else {
                    // The last program runs until the end of the day.
                    duration = Utils.getToday() + Constants.DAY_Millis
                            - guide.getStartTime();
                }
                // A slot that is zero or negative is replaced by 10 seconds so the division below
                // cannot divide by zero.
                if (duration <= 0) {
                    duration = 10000L;
                }
                // Multiplying before dividing keeps whole-percent precision in long arithmetic
                // before the cast.
                holder.playing_progress.setProgress((int)(100 * played_time / duration));
                
                int color = getResources().getColor(R.color.actionbar_text);
                
                holder.start_time.setTextColor(color);
                holder.program_name.setTextColor(color);
            } else {
                // INVISIBLE keeps the icon's space so text stays aligned with the highlighted row,
                // while the progress bar is removed entirely.
                holder.play_now.setVisibility(View.INVISIBLE);
                holder.playing_progress.setVisibility(View.GONE);
                
                int color = getResources().getColor(R.color.gray);
                holder.start_time.setTextColor(color);
                holder.program_name.setTextColor(color);
            }
            
            return view;
        }
        
        private class ViewHolder {
            public ImageView play_now;
            public TextView start_time;
            public ProgressBar playing_progress;
            public TextView program_name;
        }
    }
}
