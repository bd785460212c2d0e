/*
 * Lets the user tick local media files or network streams and append them to the current playlist.
 * A spinner picks the source, and each selection builds a fresh AddItemAdapter that lists that
 * source. Two maps, one per source, hold each list position's state (unselected, selected, already
 * in the playlist). A shared MediaItemList collects the ticked items across both sources. OK
 * writes that list into the playlist through the adapter, and onDestroy puts back the data
 * provider type read when the activity was built.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AddItemActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	private static final String TAG="AddItemActivity";
	/**
	 * List-position states kept in the two maps below. ITEM_EXISTING marks items already in the
	 * playlist, shown ticked but disabled so they can't be toggled or added twice.
	 */
	private static final int ITEM_NO_SELECT = 0;
	private static final int ITEM_SELECTED = 1;
	private static final int ITEM_EXISTING = 2;
	/**
	 * Spinner index: 0 means local files, anything else network streams; the adapter reads it to
	 * pick its data type and status map.
	 */
	private int mCurrent = 0;
	private AddItemAdapter mAdapter = null;
	private ListView mListView = null;
	
	/**
	 * Position-to-state maps per source. Each lives for the whole activity, so ticks survive
	 * switching the spinner back and forth.
	 */
	private HashMap<Integer,Integer> mSelectedFileItems = new HashMap<Integer, Integer>();
	private HashMap<Integer,Integer> mSelectedStreamItems = new HashMap<Integer, Integer>();
	/**
	 * Items ticked so far from either source; this, not the maps, is what OK saves and what the
	 * button count shows.
	 */
	private MediaItemList mAddedItemList = new MediaItemList();
	/**
	 * Captured at construction so onDestroy can restore it.
	 */
	private final int mLastType = DataProviderManager.getInstance().getType();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_add_item_to_playlist);
		
		ArrayList<String> spList = new ArrayList<String>();
		
		spList.add(getString(R.string.btn_local_file));
		spList.add(getString(R.string.btn_network_stream));
		
		Spinner sp = (Spinner)findViewById(R.id.spinnerView);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, spList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// Setting the listener after the selection still yields an onItemSelected call for the
		// initial position, which is what first builds the adapter.
		sp.setSelection(mCurrent);
		sp.setOnItemSelectedListener(this);
		
		mListView = (ListView) findViewById(R.id.add_item_list_view);
		
		Button btnOK = (Button)findViewById(R.id.add_item_ok_button);
		btnOK.setOnClickListener(this);
		Button btnCancel = (Button)findViewById(R.id.add_item_cancel_button);
		btnCancel.setOnClickListener(this);
		
		ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
		btnRefresh.setOnClickListener(this);
		
		ImageButton btnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
		btnHome.setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
			Log.d(TAG,"Spinner select changed, position is " + position);
			mCurrent = position;
			
			// A new adapter per selection reloads the list for the chosen source; it also serves
			// as the click listener, so both must be set.
			mAdapter = new AddItemAdapter(this,R.layout.list_item_add_item);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mAdapter);
			
			final TextView title = (TextView)findViewById(R.id.ActionBar_Title);
			title.setText(getTitle() + " " + mAdapter.getPlaylistName());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.add_item_ok_button:{
			// RESULT_OK is set only when something was added; otherwise the caller gets the
			// default cancelled result.
			int count = mAdapter.savePlaylist();
			if (count > 0){
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
		case R.id.add_item_cancel_button:{
			finish();
			break;
		}
		case R.id.ActionBar_Reload:{
			// Reload here clears the user's picks rather than refetching: the shared list is
			// emptied and every ITEM_SELECTED entry in both maps goes back to ITEM_NO_SELECT,
			// while ITEM_EXISTING entries stay. The loops work because map keys are the list
			// positions 0..size-1.
			mAddedItemList.clear();
			
			for (int i=0;i<mSelectedFileItems.size();i++){
				Integer value = mSelectedFileItems.get(i);
				if (value != null && value == ITEM_SELECTED){
					mSelectedFileItems.put(i, ITEM_NO_SELECT);
				}
			}
			
			for (int i=0;i<mSelectedStreamItems.size();i++){
				Integer value = mSelectedStreamItems.get(i);
				if (value != null && value == ITEM_SELECTED){
					mSelectedStreamItems.put(i, ITEM_NO_SELECT);
				}
			}
			mAdapter.notifyDataSetChanged();
			mAdapter.refreshButtonCount();
			break;
		}
		case R.id.ActionBar_Home:{
			finish();
			break;
		}
	}
	}
	
	@Override
	protected void onDestroy(){
		Log.d(TAG,"onDestroy called, set last type");
		// Restores the type so that screens using the provider afterwards see the type that was
		// current before this activity opened.
		DataProviderManager.getInstance().setType(mLastType);
		super.onDestroy();
	}
	
	public class ViewHolder{
		public TextView text;
		public CheckBox check;
	}
	
	public class AddItemAdapter extends ListAdapterBase{

		public AddItemAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			if (mCurrent == 0){
				mTextEmptyListView = context.getString(R.string.text_no_media_file);
				// local files
				mDataType = DataProviderBase.DATA_TYPE_MEDIA_FILE;
			}else{
				mTextEmptyListView = context.getString(R.string.text_no_network_stream);
				// network streams
				mDataType = DataProviderBase.DATA_TYPE_NETWORK_STREAM;
			}		
			mTextLoading = context.getString(R.string.text_loading);
			list();
			
			initCheckList();
			// The constructor reads mCurrent, so it must run after onItemSelected has stored the
			// new spinner position.
			refreshControlStatus();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			
			if (convertView == null){
				// Views are recycled with a ViewHolder tag; onItemClick depends on that tag to
				// reach the check box.
				view = LayoutInflater.from(mContext).inflate(R.layout.list_item_add_item, parent, false);
				holder = new ViewHolder();
				holder.check = (CheckBox)view.findViewById(R.id.add_item_check_box);
				holder.text = (TextView)view.findViewById(R.id.add_item_name);
				view.setTag(holder);
			}else{
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			MediaItem item = (MediaItem)getItem(position);
			holder.text.setText(item.getName());
						
			HashMap<Integer,Integer> checkedList;
			if ( mCurrent == 0){
				checkedList = mSelectedFileItems;
			}else{
				checkedList = mSelectedStreamItems;
			}
			boolean enable = true;
			boolean checked = false;
			// Positions with no entry yet show as unticked and enabled.
			Integer status = checkedList.get(position);
			if ( status != null){
				switch (status){
				case ITEM_NO_SELECT:
					checked = false;
					break;
				case ITEM_SELECTED:
					checked = true;
					break;
				case ITEM_EXISTING:
					checked = true;
					enable = false;
					break;
				}
			}
			holder.check.setChecked(checked);
			holder.check.setEnabled(enable);
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ViewHolder holder = (ViewHolder)view.getTag();
			
			// Disabled boxes (ITEM_EXISTING) ignore clicks, so playlist items can't be added
			// again.
			if (holder.check.isEnabled()){
				holder.check.toggle();
				
				if ( mCurrent == 0){
					mSelectedFileItems.put(position, holder.check.isChecked()?ITEM_SELECTED:ITEM_NO_SELECT);
				}else{
					mSelectedStreamItems.put(position, holder.check.isChecked()?ITEM_SELECTED:ITEM_NO_SELECT);
				}
				
				if (holder.check.isChecked()){
					mAddedItemList.add((MediaItem)getItem(position));
				}else{
					mAddedItemList.remove((MediaItem)getItem(position));
				}
				refreshButtonCount();
			}
			
		}
		
		private void refreshButtonCount(){
			Button btnOK = (Button)((Activity)mContext).findViewById(R.id.add_item_ok_button);
			int size = mAddedItemList.size();
			// Label is the OK string plus the count, e.g. three ticked items give the OK text
			// followed by "(3)".
			String count = mContext.getString(R.string.dialog_button_ok) + "("+size+")";
			btnOK.setText(count);
		}
		
		@Override
		public void onChangedEnd() {
			// Runs before the base handling so the status map is filled in for the newly loaded
			// data.
			initCheckList();
			super.onChangedEnd();
		}
		
		private void initCheckList(){
			HashMap<Integer,Integer> checkedList;
			if ( mCurrent == 0){
				checkedList = mSelectedFileItems;
			}else{
				checkedList = mSelectedStreamItems;
			}
			
			// return directly if already inited
			if ( checkedList.size() > 0){
				return;
			}
			
			int plIndex = mDataProvider.getCurrentPlaylistIndex();
			Playlist pl = mDataProvider.getPlaylist(plIndex);
			MediaItemList plItemList = null;
			if ( pl != null){
				plItemList = pl.getItemList();
			}
			
			// Matches by ID against every playlist item. Example: playlist holds IDs 5 and 9, list
			// has ID 5 at position 0 and ID 7 at position 1, giving {0: ITEM_EXISTING, 1:
			// ITEM_NO_SELECT}.
			for ( int i=0;i<getCount();i++){
				MediaItem item = (MediaItem)getItem(i);
				boolean existing = false;
				if ( plItemList != null){
					for ( int j=0;j<plItemList.size();j++){
						if ( item.getID() == plItemList.get(j).getID()){
							existing = true;
							break;
						}
					}

				}
				if (existing){
					checkedList.put(i, ITEM_EXISTING);
				}else{
					checkedList.put(i, ITEM_NO_SELECT);
				}
			}
			this.notifyDataSetChanged();
		}
		
		public int savePlaylist(){
			int count = mAddedItemList.size();
			
			int plIndex = mDataProvider.getCurrentPlaylistIndex();
			Playlist pl = mDataProvider.getPlaylist(plIndex);
			for ( int i=0;i<count;i++){
				pl.getItemList().add(mAddedItemList.get(i));
			}
			// The playlist is saved only when items were appended.
			if ( count > 0){
				mDataProvider.savePlaylist(pl);
			}
			return count;
		}
		
		public String getPlaylistName(){
			int plIndex = mDataProvider.getCurrentPlaylistIndex();
			Playlist pl = mDataProvider.getPlaylist(plIndex);
			return pl.getName();
		}
	}
}
