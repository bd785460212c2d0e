/*
 * Shows a dialog describing one media item: its thumbnail, name, location or description, size,
 * duration, modification time, extension and per-track details. A size, duration or time of 0, or
 * a null extension, hides that table row. Each track adds rows to a table layout. Track detail
 * labels are translated through a static map of known keys to string resources, which
 * initStringMap fills before use; labels that are not in the map are shown unchanged. The close
 * button's listener does nothing, and the dialog is dismissed by the button itself.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;

public class MediaFilePropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener {

  protected MediaFilePropertiesDialog(Context context, MediaItem item) {
		super(context);

		initStringMap();
		
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.media_file_properties, null);
		setView(view);

		setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_close), this);
		setTitle(item.getName());
		setIcon(android.R.drawable.ic_dialog_info);

		// The thumbnail and its divider are made visible only when the item has a thumbnail.
		Bitmap thumbnail = item.getThumbnail();
		if (thumbnail != null) {
			ImageView image = (ImageView) view.findViewById(R.id.MediaDialog_Tumbnail);
			image.setImageBitmap(thumbnail);
			image.setVisibility(View.VISIBLE);
			View divider = (View) view.findViewById(R.id.MediaDialog_Divider);
			divider.setVisibility(View.VISIBLE);
		}

		TextView  name = (TextView)view.findViewById(R.id.MediaDialog_NameText);
		name.setText(item.getName());
		
		TextView location = (TextView) view.findViewById(R.id.MediaDialog_LocationText);
		TextView path_desc_text = (TextView) view.findViewById(R.id.MediaDialg_Path_Desc_Text);
		// Fixed items show their description in place of a path. When the description is null,
		// only the label is hidden and the location text is left unset.
		if (item.isFixed()){
			path_desc_text.setText(R.string.MediaDialog_Description);
			if (item.getDescription() != null){
				location.setText(item.getDescription());
			} else {
				path_desc_text.setVisibility(View.GONE);
			}
		} else {
		  path_desc_text.setText(R.string.MediaDialog_Location);
		  String path = item.getPath();
		  location.setText(path);
		}
		
		long fileSize = item.getFileSize();
		if (fileSize == 0){
		  TableRow row = (TableRow)view.findViewById(R.id.MediaDialog_Row_Size);
		  row.setVisibility(View.GONE);
		} else {
			TextView size = (TextView) view.findViewById(R.id.MediaDialog_SizeText);
			size.setText(Utils.getFileSizeString(fileSize));
		}

		long lduration = item.getDuration();
		if (lduration == 0l) {
			TableRow row = (TableRow)view.findViewById(R.id.MediaDialog_Row_Duration);
			row.setVisibility(View.GONE);
		} else {

			TextView duration = (TextView) view.findViewById(R.id.MediaDialog_DurationText);
			duration.setText(Utils.getTimeFromMs(lduration));
		}

		long lastModified = item.getLastModified();
		if (lastModified == 0l){
			TableRow row = (TableRow)view.findViewById(R.id.MediaDialog_Row_Modified);
			row.setVisibility(View.GONE);
		} else {

			TextView modifiedTime = (TextView) view.findViewById(R.id.MediaDialog_ModifiedText);
			// lastModified is read as milliseconds since the epoch, which is what
			// DateUtils.formatDateTime expects; the output holds both date and time.
			String dateStr = DateUtils.formatDateTime(view.getContext(), lastModified,
			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
			modifiedTime.setText(dateStr);
		}

		String ext = item.getExtension();
		if (ext == null) {
			TableRow row = (TableRow)view.findViewById(R.id.MediaDialog_Row_Type);
			row.setVisibility(View.GONE);
		} else {
			TextView type = (TextView) view.findViewById(R.id.MediaDialog_TypeText);
			type.setText(ext);
		}
		
		TableLayout tabLayout = (TableLayout)view.findViewById(R.id.MediaDialog_Ext_TableLayout);

		TrackInfo[] tracks = item.getTrackInfo();
		if (tracks != null) {
			// Each track starts a row with its type name; an unlisted type leaves that text null.
			for (TrackInfo track : tracks) {
				int trackType = track.getType();
				String sType = null;

				switch (trackType) {
				case TrackInfo.TRACK_TYPE_UNKNOWN:
					sType = view.getContext().getString(R.string.unknown_type);
					break;

				case TrackInfo.TRACK_TYPE_AUDIO:
					sType = view.getContext().getString(R.string.audio_type);
					break;

				case TrackInfo.TRACK_TYPE_VIDEO:
					sType = view.getContext().getString(R.string.video_type);
					break;

				case TrackInfo.TRACK_TYPE_TEXT:
					sType = view.getContext().getString(R.string.subtitle_type);
					break;
				}

				TextView tvType = new TextView(view.getContext());
				tvType.setText(sType);

				TableRow rowType = new TableRow(view.getContext());
				rowType.addView(tvType);
				
				String [] names = track.getDescriptionName();
				String [] values = track.getDescriptionValue();
				
				// Index 0 of the name and value arrays is skipped. The pair at index 1 shares the
				// type row, and only then is that row added. Each later pair gets its own row. For
				// example, names of length 3 give two rows, while a track with fewer than two
				// names, or with a null array, adds no row. values must be at least as long as
				// names.
				if ((names != null) && (values != null)){
				
  				for (int i = 1; i < names.length; i++) {
            TextView tvName = new TextView(view.getContext());
            tvName.setText(" " + getStringFromResource(names[i],view.getContext()));
            TextView tvValue = new TextView(view.getContext());
            tvValue.setText(" " + values[i]);

            if(i ==1){
	            rowType.addView(tvName);
	            rowType.addView(tvValue);
	            tabLayout.addView(rowType);
            } else {
            	TableRow rowNext = new TableRow(view.getContext());
            	rowNext.addView(tvName);
            	rowNext.addView(tvValue);
            	
            	// Column 1 leaves column 0 empty, so later names line up under the first name
            	// rather than under the type.
            	tvName.setLayoutParams(new TableRow.LayoutParams(1));
            	tabLayout.addView(rowNext);
            	
            }
            
	       }
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Static, so one map is shared by all dialogs and filled only once.
	 */
	private static final HashMap<String, Integer> mStringIntMap = new HashMap<String, Integer>();

	/**
	 * Known labels become localized strings; any other label is returned as given.
	 */
	private String getStringFromResource(String src, Context context){
		Integer resID = mStringIntMap.get(src);
		return resID != null ? context.getString(resID) : src;
	}
	
	private void initStringMap()
	{
		// Fills the map only while it is empty, so later dialogs reuse the entries.
		if (mStringIntMap.size() <= 0){
	    mStringIntMap.put("Codec", R.string.media_info_codec);
	    mStringIntMap.put("Sample rate", R.string.media_info_sample_rate);
	    mStringIntMap.put("Bitrate", R.string.media_info_bitrate);
	    mStringIntMap.put("Channels", R.string.media_info_channel);
	    mStringIntMap.put("Original ID", R.string.media_info_original_id);
	    mStringIntMap.put("Description", R.string.media_info_description);
	    mStringIntMap.put("Resolution", R.string.media_info_resolution);
	    mStringIntMap.put("Frame rate", R.string.media_info_frame_rate);
	    mStringIntMap.put("Language", R.string.media_info_language);
	    mStringIntMap.put("Bits per sample", R.string.media_info_bits_per_sample);
		}
	}
}
