/*
 * Fills each row of the media file list and switches which category of media the list shows.
 * getView binds a MediaItem from the inherited list to a reused or newly inflated row, picking a
 * fallback icon from track info or the file extension when no thumbnail exists. nextCategory and
 * setCategoryId push the category into the data provider, reload the list from it and redraw. The
 * quick action bar gains one extra action, whose click starts playback through the base class.
 */
package com.gartevel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoListAdapter extends ListAdapterBase {
    public static final String[]  mFilter = {"3gp","3gpp","amv","ape","asf","avi","flac","flv","hlv","mkv",
    								         "mov","mp3","mp4","mpeg","mpg","rm","rmvb","tta","wav","wma",
    								         "wmv","ts","m2ts","flv","vob"};
    
	/**
	 * Matched in onQuickActionClicked; every other action id goes to the base class.
	 */
	private static final int        ACTION_ID_SOFT_DECODING = 260;
	/**
	 * Indexed directly by category id in setCategoryId, so its three entries must cover the range
	 * nextCategory cycles through.
	 */
	private static final int[]      CATEGORY_ICON_IDS = {R.drawable.ic_title_video_music,
														 R.drawable.ic_title_video,
														 R.drawable.ic_title_music};

	public VideoListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
        mTextEmptyListView = context.getString(R.string.text_no_media_file);
        mTextLoading       = context.getString(R.string.text_loading);
        mDeleteMsg         = context.getString(R.string.msg_delete_file);
        mDataType          = DataProviderBase.DATA_TYPE_MEDIA_FILE;

        // explicitly set home button's icon
        mBtnHome.setImageResource(R.drawable.ic_title_video_music);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// Recycled rows arrive as convertView, so inflation happens only for new rows; every field
		// below is set again because a recycled row still shows the previous item.
		if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.list_item_videolist_thumbs, parent, false);
        }
        else{
            view = (View) convertView;
        }

        MediaItem item = mList.get(position);
        
        TextView tvText = (TextView) view.findViewById(R.id.media_file_name);
        tvText.setText(item.getName());
        
        /*
         *  duration field
         */
        tvText = (TextView) view.findViewById(R.id.media_file_duration);
        tvText.setText(Utils.getTimeString(mContext, item.getDuration()));

        /*
         *  has subtitle
         */
        tvText = (TextView) view.findViewById(R.id.media_file_has_subtitle);
        tvText.setText(hasSubtitle(item) ? mContext.getString(R.string.have_subtitle) :
                                           mContext.getString(R.string.no_subtitle));
        
        tvText = (TextView) view.findViewById(R.id.media_file_resume);
        
        long pos = item.getPosition();
        String playStates;
        
        // A stored position of zero means playback starts at the beginning; any other value is
        // shown after the resume label as a time string.
        if ( pos == 0 )
        	playStates = mContext.getString(R.string.play_from_beginning);
        else
        	playStates = mContext.getString(R.string.resume_at) + Utils.getTimeString(mContext, pos);
        
        tvText.setText(playStates);
        
        tvText = (TextView) view.findViewById(R.id.media_file_extension_size);
        String strText = String.format("%s | %s", item.getExtension(), 
        					Utils.getFileSizeString(item.getFileSize()));
        tvText.setText(strText);
        
        ImageView img = (ImageView) view.findViewById(R.id.video_thumbnail);
        Bitmap b = item.getThumbnail();
        
        if ( b != null ) {
        	img.setImageBitmap(b);
        }
        else {
            // Without a thumbnail, the icon depends on whether the file has video: any video track
            // in the track info decides it, and only when track info is null does the extension
            // check apply.
            boolean video;
            TrackInfo[] trackInfo = item.getTrackInfo();
            
            if ( trackInfo != null ) {
                video = false;
                
                for ( TrackInfo ti : trackInfo ) {
                    if ( ti.getType() == TrackInfo.TRACK_TYPE_VIDEO ) {
                        video = true;
                        break;
                    }
                }
            }
            else{
                String file = item.getPath();
                video = isVideoFile(file);
            }
            
        	if ( !video )
        		img.setImageBitmap(mBitmapFileMusic);
        	else
        		img.setImageBitmap(mBitmapFileDefault);
        }

		return view;
	}
	
	@Override
	protected void onRefresh() {
    	mDataProvider.list(true);
	}
	
	@Override
	protected void prepareQuickActionBar() {
		// Checked before the base call, which is expected to create the bar; afterwards a first
		// creation could not be told from a later call, and the action would be inserted again
		// each time. It goes at index 1.
		boolean add = (mQuickActionBar == null ? true : false);
		
		super.prepareQuickActionBar();

		if (add)
			mQuickActionBar.insertQuickAction(new QuickAction(mContext, 
							R.drawable.quick_soft, 
							R.string.quick_action_play_software, 
							ACTION_ID_SOFT_DECODING), 1);
	}
	
	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int actionId) {
		switch (actionId) {
		case ACTION_ID_SOFT_DECODING:
			startPlayerActivity(mLongClickItemPosition, false, true);
			break;
		default:
			super.onQuickActionClicked(widget, actionId);
			break;
		}
	}

	public void nextCategory() {
		int currentId = mDataProvider.getCategory();
		
		// cycle through categories 0..2
		if ( currentId + 1 > 2 ) {
			currentId = 0;
		}
		else {
			currentId++;
		}
		
		setCategoryId(currentId);
	}
	
	/**
	 * The category must reach the provider before getList so the fetched list reflects it;
	 * notifyDataSetChanged then makes the list view rebind its rows.
	 */
	private void setCategoryId(int categoryId) {
		mDataProvider.setCategory(categoryId);
    	mList = mDataProvider.getList();

    	mBtnHome.setImageResource(CATEGORY_ICON_IDS[categoryId]);
    	refreshControlStatus();
    	notifyDataSetChanged();
	}
	
	/**
	 * Returns false only when the extension matches an audio filter entry, compared without case;
	 * a file with no extension counts as video.
	 */
	private boolean isVideoFile(String file) {
		boolean video = true;
		String  ext = Utils.getExtension(file);
		
		if ( ext == null )
			return true;
		
		for ( String s : Constants.mAudioFileFilter ){
			if ( s.equalsIgnoreCase(ext) ) {
				video = false;
				break;
			}
		}

		return video;
	}
}
