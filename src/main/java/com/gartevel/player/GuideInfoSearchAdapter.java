/*
 * Backs the search result list: listQueryResult replaces mGuideInfos with the database rows
 * matching mQuery, and the count and item overrides read that list instead of ArrayAdapter's
 * storage. A new search needs setQuery, then listQueryResult, then notifyDataSetChanged. Each row
 * shows the program name and its start date and time. When a channel in the shared list has the
 * entry's guide id, the row also shows that channel's thumbnail and name.
 */
package com.gartevel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuideInfoSearchAdapter extends ArrayAdapter<GuideInfo> implements
AdapterView.OnItemClickListener {
	private String mQuery = null;
	private ArrayList<GuideInfo> mGuideInfos = new ArrayList<GuideInfo>();
	private MediaItemList mChannelList = DataProviderManager.getInstance()
			.getList();

	/**
	 * Decoded once in the constructor and reused by every row that has no channel thumbnail.
	 */
	private Bitmap mBitmapTVDefault = null;

	public GuideInfoSearchAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mBitmapTVDefault = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.ic_tv);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.list_item_streamslist_thumbs,
					parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.stream_thumbnail);
			holder.guideName = (TextView) view.findViewById(R.id.stream_name);
			holder.guideInfo = (TextView) view.findViewById(R.id.stream_url);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		GuideInfo guideInfo = getItem(position);
		// Null when no channel carries this guide id; the row then gets the default icon and no
		// channel name.
		MediaItem item = getMediaItem(guideInfo.getGuideId());
		

		if (item != null) {
			Bitmap thumnail = item.getThumbnail();
			if (thumnail != null) {
				holder.image.setImageBitmap(thumnail);
			} else {
				holder.image.setImageBitmap(mBitmapTVDefault);
			}
		} else {
			holder.image.setImageBitmap(mBitmapTVDefault);
		}

		holder.guideName.setText(guideInfo.getProgramName());

		// Date and time of the start, with the matched channel's name appended after a space when
		// there is one.
		String info = DateUtils
				.formatDateTime(
						getContext(),
						guideInfo.getStartTime(),
						(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		if (item != null) {
			info += " " + item.getName();
		}
		holder.guideInfo.setText(info);

		return view;
	}

	/**
	 * Linear scan of the shared channel list returning the first channel whose guide id equals
	 * guideId ignoring case; channels without a guide id are skipped, and a null guideId matches
	 * none.
	 */
	private MediaItem getMediaItem(String guideId) {
		final int count = mChannelList.size();
		MediaItem item = null;
		for (int i = 0; i < count; i++) {
			item = mChannelList.get(i);
			final String id = item.getGuideId();
			if ((id != null) && id.equalsIgnoreCase(guideId)) {
				return item;
			}
		}

		return null;
	}

	public void setQuery(String query) {
		mQuery = query;
	}
	
	public void listQueryResult() {
		// Replaces the result list without notifying; callers must call notifyDataSetChanged
		// themselves.
		mGuideInfos = DatabaseAdapter.getInstance().getGuideInfos(null, 0, mQuery);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	
	private class ViewHolder {
		public ImageView image;
		public TextView guideName;
		public TextView guideInfo;
	}

	@Override
	public int getCount() {
		// Treats a null result list as empty.
		return mGuideInfos == null ? 0 : mGuideInfos.size();
	}

	@Override
	public GuideInfo getItem(int position) {
		return mGuideInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
