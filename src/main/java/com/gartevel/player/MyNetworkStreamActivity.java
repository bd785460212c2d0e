/*
 * Shows network streams grouped by category in an expandable list, keeps one group open at a time,
 * and lets the user play, replay, delete, inspect, sort and add streams or put them into
 * playlists. The shared DataProviderManager holds a current category: each group's list is read by
 * setting that category and calling getList, so building the children moves the provider, and it
 * must be pointed back at the open group afterwards. mList holds the open group's list. The
 * provider reports loading through onChangedBegin, onMediaItemChanged and onChangedEnd, which
 * rebuild groups and children and swap the spinner and refresh button. The open group index is
 * saved to shared preferences in onStop and read back in onCreate.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MyNetworkStreamActivity extends Activity 
implements OnMediaItemChangedListener, View.OnClickListener,
ExpandableListView.OnChildClickListener,
AdapterView.OnItemLongClickListener,
QuickActionWidget.OnQuickActionClickListener

,DialogInterface.OnClickListener
{

	/**
	 * Category singleton; group index i matches catList index i, because groups and children are
	 * both built by looping over catList in order.
	 */
	private CategoryListBase catList;
	private ExpandableListView elv = null;
	private TextView mTextViewStates = null;
	private ProgressBar mActionBarProgress;

	private MyNetworkStreamAdapter myExpandableAdapter = null;
	private ImageButton mBtnRefersh;
	/**
	 * Stays -1 until initial sets the network stream data type.
	 */
	private int mDataType = -1;
	private static final int ACTION_ID_REPLAY = 256;
	protected static final int ACTION_ID_ADD_PLAYLIST = 257;
	private static final int ACTION_ID_DELETE = 258;
	private static final int ACTION_ID_ATTRIBUTE = 259;
	/**
	 * Child position of the last long-pressed item inside mList; the quick actions, playlist
	 * adding and the delete confirmation all address the item through it.
	 */
	private int mLongClickItemPosition = 0;
	/**
	 * True between onChangedBegin and onChangedEnd; while set, the quick action bar is not shown
	 * and most menu items are refused.
	 */
	private boolean mIsLoading = false;
	protected DataProviderManager mDataProvider;
	private String mTextLoading = null;
	private String mTextEmptyListView = null;
	/**
	 * Thumbnails expected, from onGetThumbnailStart; mCurrentThumbnail counts the
	 * onMediaItemChanged(true) calls against it.
	 */
	private int mThumbnailCount = 0;
	private ProgressDialog mGetThumbnailPrgDlg = null;
	private int mCurrentThumbnail = 0;
	protected QuickActionWidget mQuickActionBar = null;
	private AddToPlaylistDialog mAddPlaylistDlg = null;
	private String mDeleteMsg = null;
	private NewRenameDialog mNewPlaylistDlg = null;
	/**
	 * Row view recorded in onItemLongClick, used as the anchor for the quick action bar in
	 * onCreateContextMenu.
	 */
	private View longClickView = null;

	private int lastExpandedGroupPosition = -1; // 当前展开的父条目组
	/**
	 * Static and handed to the adapter; onChangedEnd clears and refills this same list rather than
	 * assigning a new one.
	 */
	public static ArrayList<String> groups = null;
	public static ArrayList<MediaItemList>  children = null;
	/**
	 * List of the open group as returned by the provider after setCategory; child positions from
	 * clicks and long presses index into it.
	 */
	protected MediaItemList mList;
	private AddStreamUrlDialog mAddUrlDlg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_networkstream);


		// Offline only shows a dialog whose button leads to the wireless settings; the screen is
		// still built and loading still starts.
		if (!isOnline()) {
			ConfirmDialog dlg = new ConfirmDialog(this, R.string.connection_failed_title, getString(R.string.connection_failed_text), 
					 R.string.dialog_button_setting, mSettingBtnClickListener);
			dlg.show();
		}
		
		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(this);

		CharSequence title = this.getTitle();
		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(title);

		// 获取当前展开的父条目组的组位置索引
		SharedPreferences prefs = getSharedPreferences("lastExpandedGroupPosition",MODE_PRIVATE);
		// Default 0 opens the first group the first time.
		lastExpandedGroupPosition = prefs.getInt("lastExpandedGroupPosition", 0);

		// getView must run before initial, since initial uses the list view and the cached
		// strings.
		this.getView();
		this.initial();
	}
	
	/**
	 * True when an active network exists and is connected or connecting; false when there is no
	 * active network.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = 
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return (netInfo != null && netInfo.isConnectedOrConnecting());
		}
	
	/**
	 * The empty-state label depends on the number of groups (categories), not on the size of the
	 * open group's list.
	 */
	private void refreshControlStatus()
	{
		if (mTextViewStates != null) {
			if (this.getCount() > 0) {
				mTextViewStates.setVisibility(View.GONE);
			}
			else {
				mTextViewStates.setVisibility(View.VISIBLE);
				mTextViewStates.setText(mTextEmptyListView);
			}
		}
		
	}
	
	private int getCount()
	{
		return groups.size();
	}

	
	/**
	 * Looks up the views, wires the refresh button and caches the loading, empty and delete
	 * strings.
	 */
	private void getView()
	{
		elv =(ExpandableListView)findViewById(R.id.NetworkStreamActivity_ListView);
		// A long press on a child then reaches onCreateContextMenu, which shows the quick action
		// bar instead of a menu.
		registerForContextMenu(elv);
		mTextViewStates = (TextView) findViewById(R.id.listview_empty);
		mTextViewStates.setVisibility(View.GONE);
		
		mActionBarProgress = (ProgressBar) findViewById(R.id.ActionBar_Progress);
		mBtnRefersh = (ImageButton) findViewById(R.id.ActionBar_Reload);
		mBtnRefersh.setOnClickListener(this);
		
		
		mTextLoading = getString(R.string.text_loading);
		mTextEmptyListView = getString(R.string.text_no_network_stream);
		mDeleteMsg = getString(R.string.msg_delete_stream);
		
	}

	private void initial()
	{
		mDataProvider = DataProviderManager.getInstance();
		catList = StreamCategoryList.getInstance();

		// A stored index can outlive a category, e.g. stored 4 with 3 categories falls back to 0.
		if (lastExpandedGroupPosition >= catList.getCount()) {
			lastExpandedGroupPosition = 0;
		}
		mDataType = DataProviderBase.DATA_TYPE_NETWORK_STREAM;

		// The type is set before any list or getList call, so the data read below is network
		// stream data.
		mDataProvider.setType(mDataType);
		//　Set data
		groups = getGroupsData();
		children = getChildrenData();
		
		myExpandableAdapter = new MyNetworkStreamAdapter(this, groups, children);

		mDataProvider.setItemChangedListener(this);
		// Starts a listing whose progress comes back through the listener callbacks set just
		// above.
		mDataProvider.list(false);

		refreshControlStatus();


		elv.setFocusable(true);
		elv.setGroupIndicator(null);
		
		elv.setAdapter(myExpandableAdapter);
		elv.setOnChildClickListener(this);
		elv.setOnItemLongClickListener(this);
		// The expand listener is only set further down, so this expand does not run it; that is
		// why the category and mList are set by hand right after.
		elv.expandGroup(lastExpandedGroupPosition );

		elv.setSelectedGroup(lastExpandedGroupPosition);
		mDataProvider.setCategory(catList.getItemByIndex(lastExpandedGroupPosition).getId());
		mList = mDataProvider.getList();


		// Collapses every other group, then moves the provider and mList to the newly opened
		// group, so child positions keep matching mList.
		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// 合并其他父条目组，只保留当前展开的父条目组

				for (int i=0; i<myExpandableAdapter.getGroupCount(); i++) {
					if(groupPosition != i){
						elv.collapseGroup(i);
					}
				}
				//设置当前展开的父条目组
				lastExpandedGroupPosition = groupPosition;

				elv.setSelectedGroup(groupPosition);

				mDataProvider.setCategory(catList.getItemByIndex(groupPosition).getId());
				mList = mDataProvider.getList();
				myExpandableAdapter.notifyDataSetChanged();

			}
		});
		
	
	
	}

	/**
	 * Gets parent data sources
	 * @return ArrayList<String> data
	 */
	private ArrayList<String> getGroupsData(){

		ArrayList<String> data=new ArrayList<String>();

		// Names are taken in catList order, so group i shows category i.
		for(int i=0;i<catList.getCount();i++){
			String str =catList.getItemByIndex(i).getName();
			data.add(str);
		}
		return data;
	}

	/**
	 * Gets data source of sub items
	 * @return ArrayList<MediaItemList> data
	 */
	private ArrayList<MediaItemList> getChildrenData(){

		ArrayList<MediaItemList> data=new ArrayList<MediaItemList>();

		for(int i=0;i<catList.getCount();i++){

			mDataProvider.setCategory(catList.getItemByIndex(i).getId());

			data.add( mDataProvider.getList() );
		}

		return data;
	}

	@Override
	protected void onStop() {
		// Stops the provider's background work before the screen leaves the foreground.
		DataProviderManager.getInstance().interruptThread();

		boolean isListViewAllClosed = isListViewAllClosed();
		// Nothing is saved when every group is collapsed, so the previously stored index is kept.
		if (!isListViewAllClosed) {
			// 记录当前展开的父条目组
			SharedPreferences prefs = getSharedPreferences("lastExpandedGroupPosition", MODE_PRIVATE);
			SharedPreferences.Editor sharedata = prefs.edit();
			sharedata.putInt("lastExpandedGroupPosition", lastExpandedGroupPosition);
			// commit writes synchronously, before super.onStop.
			sharedata.commit();

		}

		super.onStop();
	}

	@Override
	public void onChangedBegin() {
	
		mIsLoading = true;
		mActionBarProgress.setVisibility(View.VISIBLE);
		mBtnRefersh.setVisibility(View.GONE);
		if (mTextViewStates != null) {
			mTextViewStates.setVisibility(View.VISIBLE);
			mTextViewStates.setText(mTextLoading);
		}
	}

	@Override
	public void onMediaItemChanged(boolean isGetThumbnail) {
				
		if (isGetThumbnail){
			if (mGetThumbnailPrgDlg != null) {
				mCurrentThumbnail ++;
				// With 3 thumbnails, calls 1 and 2 set progress 1 and 2; call 3 dismisses the
				// dialog and resets both counters to 0.
				if (mCurrentThumbnail == mThumbnailCount) {
					mGetThumbnailPrgDlg.dismiss();
					mCurrentThumbnail = 0;
					mThumbnailCount = 0;
				}
				else {
					mGetThumbnailPrgDlg.setProgress(mCurrentThumbnail);
				}
			}
		}

		refreshControlStatus();
		
		myExpandableAdapter.setChildren( getChildrenData());
		myExpandableAdapter.notifyDataSetChanged();

	}

	@Override
	public void onChangedEnd() {
		mIsLoading = false;
		mActionBarProgress.setVisibility(View.GONE);
		mBtnRefersh.setVisibility(View.VISIBLE);

		// a download can bring new categories: the groups follow the category list
		groups.clear();
		groups.addAll(getGroupsData());
		myExpandableAdapter.setChildren( getChildrenData());
		mDataProvider.setCategory(catList.getItemByIndex( getExpandedGroupPosition() ).getId() );
		mList = mDataProvider.getList();
		myExpandableAdapter.notifyDataSetChanged();

		refreshControlStatus();
	}
	
	/**
	 * First expanded group, or 0 when none is open; the expand listener keeps at most one open
	 * during normal use.
	 */
	private int getExpandedGroupPosition()
	{
		for (int i=0; i<myExpandableAdapter.getGroupCount(); i++) {
			if (elv.isGroupExpanded(i)) {
				return i;
			}
		}
		return 0;
	}

	
	@Override
	public void onGetThumbnailStart(int num, boolean isShowThumbnailDialog) {
		mThumbnailCount = num;
		mCurrentThumbnail = 0;
		if (isShowThumbnailDialog) {
			mGetThumbnailPrgDlg = new ProgressDialog(this);
			mGetThumbnailPrgDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_abort), mAbortBtnListener);
			mGetThumbnailPrgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mGetThumbnailPrgDlg.setTitle(R.string.load_thumbnail_title);
			mGetThumbnailPrgDlg.setMessage( getString(R.string.load_thumbnail_text) );
			mGetThumbnailPrgDlg.setIndeterminate(false);
			mGetThumbnailPrgDlg.setCancelable(false);
			mGetThumbnailPrgDlg.setMax(num);
			mGetThumbnailPrgDlg.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.new_playlist:
		{
			// A free default name is built from the existing playlists, then the name dialog
			// replaces the playlist chooser. Its OK button is handled in onClick(DialogInterface,
			// int).
			PlaylistArray plArray = mDataProvider.getPlaylistArray(false);
			String name = Utils.getNewName(this, R.string.new_playlist_name_default, plArray );
			mNewPlaylistDlg = new NewRenameDialog(this, R.string.new_playlist_dialog_title, R.string.playlist_name, 
					name, this, mNameChangedListener);
			mNewPlaylistDlg.show();
			mAddPlaylistDlg.dismiss();
		}
			break;
		case R.id.ActionBar_Home: {
			finish();
			
		}
			break;
		case R.id.ActionBar_Reload: 
			onRefresh();
			break;
		default:
			break;
		}
		
	}

	private void onRefresh() {
		// Reload is started through the provider; the begin, change and end callbacks follow.
		mDataProvider.list(true);
		// the reload empties the shown list at once: the list view must know before it lays out
		myExpandableAdapter.notifyDataSetChanged();
	}
	
	/**
	 * pos indexes mList. Replay clears the saved position, chapter and title so playback starts
	 * from the beginning. forceSoft selects the software decoder, otherwise the automatic mode is
	 * sent.
	 */
	protected void startPlayerActivity(int pos,boolean replay, boolean forceSoft) {
		Intent intent = new Intent(this, PlayerActivity.class);
		// The provider's background work is stopped before the player starts.
		mDataProvider.interruptThread();
		if (replay) {
			MediaItem item = mList.get(pos);
			item.setPosition(0L);
			item.setLastChapter(-1);
			item.setLastTitle(-1);
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("index", pos);
		bundle.putInt("decode_mode", forceSoft ? MediaPlayerManager.DECODER_MODE_SOFTWARE : MediaPlayerManager.DECODER_MODE_AUTO);
		intent.putExtra("playlist", bundle);
		startActivity(intent);
	}
	
	/**
	 * Only child rows react, and nothing is shown while loading. The context menu itself stays
	 * empty; the quick action bar is shown at the row recorded by onItemLongClick.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	ExpandableListView.ExpandableListContextMenuInfo elv_info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
    	if (ExpandableListView.getPackedPositionType(elv_info.packedPosition)
    			 == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
    		ExpandableListView.getPackedPositionGroup(elv_info.packedPosition);
    		int childPosition = ExpandableListView.getPackedPositionChild(elv_info.packedPosition);
    		if (!mIsLoading) {
				mLongClickItemPosition = childPosition;
				prepareQuickActionBar();
				mQuickActionBar.show(longClickView);
			}
    	}
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returning false lets the list go on to the context menu, where the bar is shown. The flat
	 * position given here is not used; the child position comes from the context menu info.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {

		if(view != null){
			longClickView = view;
		}

		return false;
	}

	/**
	 * The bar is built once with replay, add to playlist, delete and properties, then adjusted for
	 * each item. Delete is offered only for items that are not fixed and is put back at index 2;
	 * add to playlist is removed for DVD items and put back at index 1.
	 */
	private void prepareQuickActionBar() {
		if (mQuickActionBar == null) 
		{
			mQuickActionBar = new QuickActionBar(this);
			mQuickActionBar.addQuickAction(new QuickAction(this, R.drawable.quick_replay, R.string.quick_action_replay, ACTION_ID_REPLAY));
			mQuickActionBar.addQuickAction(new QuickAction(this, R.drawable.quick_add_playlist, R.string.quick_action_add_playlist, ACTION_ID_ADD_PLAYLIST));
			mQuickActionBar.addQuickAction(new QuickAction(this, R.drawable.quick_delete, R.string.quick_action_remove, ACTION_ID_DELETE));
			mQuickActionBar.addQuickAction(new QuickAction(this, R.drawable.quick_attribute, R.string.quick_action_attribute, ACTION_ID_ATTRIBUTE));

			mQuickActionBar.setOnQuickActionClickListener(this);
		}
		if ( mQuickActionBar != null ) {
			MediaItem item = getItem(mLongClickItemPosition);
			if (isDeleteable(item)) {
				if (!mQuickActionBar.isQuickActionExisting(ACTION_ID_DELETE)) {
					mQuickActionBar.insertQuickAction(new QuickAction(this, R.drawable.quick_delete, R.string.quick_action_remove, ACTION_ID_DELETE), 2);
				}
			}
			else {
				mQuickActionBar.deleteQuickAction(ACTION_ID_DELETE);
			}
			MediaItem mediaItem = getItem(mLongClickItemPosition);

			// DVD items cannot be added to a playlist
			if (mediaItem.getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
				mQuickActionBar.deleteQuickAction(ACTION_ID_ADD_PLAYLIST);
			}
			else if (!mQuickActionBar.isQuickActionExisting(ACTION_ID_ADD_PLAYLIST)) 
			{
				mQuickActionBar.insertQuickAction(new QuickAction(this, R.drawable.quick_add_playlist, R.string.quick_action_add_playlist, ACTION_ID_ADD_PLAYLIST), 1);
			}
			
		}
		
	}
	
	/**
	 * Fixed items cannot be deleted; this also filters the list sent to the delete screen.
	 */
	private boolean isDeleteable( MediaItem item ) {
		return !item.isFixed();
	}
	/**
	 * 得到子项单击事件
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		mDataProvider.setCategory(catList.getItemByIndex(groupPosition).getId());
		mList = mDataProvider.getList();
		startPlayerActivity(childPosition, false, false);
		
		return false;
	}

	private MediaItem getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int actionId) 
	{
		switch (actionId) {
		case ACTION_ID_REPLAY:
			startPlayerActivity(mLongClickItemPosition, true, false);
			break;
		case ACTION_ID_ADD_PLAYLIST:
			mAddPlaylistDlg = new AddToPlaylistDialog(this, this, mAddPlaylistDlgItemClickListener);
			mAddPlaylistDlg.show();
			break;

		case ACTION_ID_DELETE: {
			String msg = mDeleteMsg;
			if (msg == null) {
				int idMsg = 0;
				switch (getItem(mLongClickItemPosition).getMediaType()) {
				case MediaItem.MEDIA_TYPE_FILE: 
					idMsg = R.string.msg_delete_file;
					break;
				case MediaItem.MEDIA_TYPE_STREAM:
					idMsg = R.string.msg_delete_stream;
					break;
				case MediaItem.MEDIA_TYPE_DVD:
					idMsg = R.string.msg_delete_dvd;
					break;
				default:
					break;
				}
				// For a type outside the three cases idMsg stays 0 and msg is left unchanged.
				if (idMsg > 0) {
					msg = getString(idMsg);
				}
			}
			ConfirmDialog dlg = new ConfirmDialog(this, R.string.app_name, msg, R.string.dialog_button_ok, this);
			dlg.show();
		}
		break;
		case ACTION_ID_ATTRIBUTE:
		{
			MediaItem item = mList.get( mLongClickItemPosition );
			MediaFilePropertiesDialog dlg = new MediaFilePropertiesDialog(this, item );
			dlg.show();
		}
		break;
		default:
			break;
		}
		
	}
	
	/**
	 * position indexes the playlist array. Items are matched by ID, and the item is added and the
	 * playlist saved only when that ID is absent. E.g. a playlist holding IDs 3 and 7, given item
	 * 7, is left unchanged and false is returned.
	 */
	private boolean addMediaItemToPlaylist(int position)
	{
		Playlist pl = mDataProvider.getPlaylistArray(false).get(position);
		MediaItem item = getItem( mLongClickItemPosition );
		MediaItemList list = pl.getItemList();
		
		boolean isExist = false;
		for (int i = 0; i < list.size(); i++) {
			if ( list.get(i).getID() == item.getID() ) {
				isExist = true;
			}
		}
		
		if ( !isExist ) {
			list.add( mList.get( mLongClickItemPosition ) );
			mDataProvider.savePlaylist(pl);
		}
		return !isExist;
	}
	
	/**
	 * Closes the chooser, tries to add the long-pressed item to the chosen playlist, and reports
	 * success or "already there" with the item's name.
	 */
	private AdapterView.OnItemClickListener mAddPlaylistDlgItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mAddPlaylistDlg.dismiss();
			String msg;
			if ( addMediaItemToPlaylist(position) ) {
				msg = String.format(getString(R.string.msg_success_add_playlist), getItem(mLongClickItemPosition).getName());
			}
			else {
				msg = String.format(getString(R.string.msg_playlist_item_exsiting), getItem(mLongClickItemPosition).getName());
			}
			makeText(msg);
		}

	} ;
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if (dialog == mNewPlaylistDlg && which == DialogInterface.BUTTON_POSITIVE ) {
			String name = mNewPlaylistDlg.getNewName();
			Playlist pl = new Playlist();
			pl.setName(name);
			mDataProvider.getPlaylistArray(false).add( pl );
			// The new playlist was appended, so size - 1 is its index; addMediaItemToPlaylist then
			// adds the item and saves the playlist.
			int index = mDataProvider.getPlaylistArray(false).size() - 1;
			String msg;
			if ( addMediaItemToPlaylist(index) ) {
				msg = String.format(getString(R.string.msg_success_add_playlist), getItem(mLongClickItemPosition).getName());
			}
			else {
				msg = String.format(getString(R.string.msg_playlist_item_exsiting), getItem(mLongClickItemPosition).getName());
			}
			makeText(msg);
		}
		else if (  dialog.getClass() == ConfirmDialog.class && which == DialogInterface.BUTTON_POSITIVE ) {
			// The provider removes by position; the list and the empty-state label are then
			// refreshed.
			mDataProvider.remove( mLongClickItemPosition );
			myExpandableAdapter.notifyDataSetChanged();
			refreshControlStatus();
		}
		else if ( dialog == mAddUrlDlg && which == DialogInterface.BUTTON_POSITIVE) {
			String name = mAddUrlDlg.getName();
			String url = mAddUrlDlg.getUrl();
			MediaItem item = new MediaItem();
			item.setDirty(true);
			item.setSaveAll(true);
			item.setMediaType(MediaItem.MEDIA_TYPE_STREAM);
			item.setName( name);
			item.setPath(url);
			// into the whole list (all categories), saved, then the groups are shown again
			mDataProvider.setCategory(CategoryListBase.CATEGORY_ALL);
			mDataProvider.getList().add(item);
			mDataProvider.save();
			// Rebuilds groups and children and moves the provider and mList back to the open group
			// after the save.
			onChangedEnd();
		}
	}

	// 判断全部父条目组是否都处于合并状态
	private boolean isListViewAllClosed() {
		boolean isListViewAllClosed = true;
		int isAllClosed = 0;
		for (int i=0; i<myExpandableAdapter.getGroupCount(); i++) {
			if (elv.isGroupExpanded(i)) {
				isAllClosed = 1;
				break;
			}
		}

		if(isAllClosed == 1)
		{
			isListViewAllClosed = false;
		}
		return isListViewAllClosed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.stream_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (isCanExecute(itemId)) {
			switch (itemId) {
				case R.id.menu_delete_item:
					startDeleteItemActivity();
					break;
				case R.id.menu_options:
					Intent intent = new Intent(this, PlayerPreferences.class);
					startActivity(intent);
					break;
				case R.id.menu_help: {
					Intent i = new Intent(this, HelpActivity.class);
					startActivity(i);

				}
				break;
				case R.id.menu_sort_by_asc:

					boolean isListViewAllClosedAsc = isListViewAllClosed();
					if (!isListViewAllClosedAsc) {
						// Ascending sort; the new order is saved.
						sort(true, true);
					}

					break;
				case R.id.menu_sort_by_des:

					boolean isListViewAllClosedDes = isListViewAllClosed();
					if (!isListViewAllClosedDes) {
						sort(false, true);
					}

					break;
				case R.id.menu_sort_by_custom:

					boolean isListViewAllClosedCus = isListViewAllClosed();
					if (!isListViewAllClosedCus) {
						startCustomSortActivity();
					} else {
						// With every group collapsed a toast is shown instead of opening the sort
						// screen.
						makeText("\ufffd\ufffd\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\u0431\ufffd");
					}
					break;

				case R.id.menu_stream_add: {
					addStreamToList(item);
				}
				
				break;
				case R.id.menu_tv_guide:
					// The guide always opens at channel index 0.
					startGuideInfoActivity(0);
					break;
				default:
					result = false;
					break;
			}
		} 
		return result;
	}
	
	/**
	 * Builds the next default name from the open group. Each name starting with the default name
	 * has its suffix parsed, and the highest value plus one is used. E.g. with default D and names
	 * D2, D10 and DX, DX fails to parse and is skipped, giving D11.
	 */
	private boolean addStreamToList(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = true;
		if (isCanExecute(itemId)) {
			if (item.getItemId() == R.id.menu_stream_add) {
				int count = mList.size();
				int maxIndex = 0;
				for ( int i = 0; i < count; i++ ) {
					String defaultName = getString(R.string.stream_name_default);
					String name = mList.get(i).getName();
					int pos = name.indexOf(defaultName);
					if (pos == 0) {
						String index = name.substring( defaultName.length() );
						try {
							int value = Integer.parseInt(index);
							if (value > maxIndex) {
								maxIndex = value;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				maxIndex ++;
				String newName = getString(R.string.stream_name_default) + maxIndex;
				mAddUrlDlg = new AddStreamUrlDialog(this, this, R.string.add_stream_url_title, newName, null);
				mAddUrlDlg.show();
				// The dialog opens with its OK button disabled; the entered values are read in
				// onClick(DialogInterface, int).
				mAddUrlDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;

	}

	/**
	 * The channel index goes into a bundle under "channelIndex", wrapped in the "currentChannel"
	 * extra.
	 */
	private void startGuideInfoActivity(int position) {
		Intent intent = new Intent(this, GuideInfoActivity.class);
		Bundle b = new Bundle();
		b.putInt("channelIndex",position);
		intent.putExtra("currentChannel", b);
		startActivity(intent);
	}
	
	private DialogInterface.OnClickListener mAbortBtnListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			mDataProvider.interruptThread();
		}
    }; 

	/**
	 * Options and help are always allowed; any other item is refused with a toast while a load
	 * runs.
	 */
	private boolean isCanExecute(int id) {
		boolean result = true;
		
		// these menu items stay available while loading
		int[] ignore_array = {
			R.id.menu_options,
			R.id.menu_help,
		};

		boolean isCanExec = true;
			for (int j = 0; j < ignore_array.length; j++) {
				if (id == ignore_array[j]) {
					isCanExec = false;
					break;
				}
			}
		if (isCanExec) {
			if (mIsLoading) {
				makeText(getString(R.string.msg_is_loading));
				return false;
			}
        }
		return result;
	}
	
	/**
	 * Both menu calls pass changeItem true, so the sorted order is saved. The children are then
	 * rebuilt so the adapter shows the new order.
	 */
	private void sort( boolean asc, boolean changeItem )
	{
		mList.sort(asc, changeItem);
		// The category's new order is written back into the provider's whole list before saving,
		// so the save stores it and the groups show it.
		mDataProvider.reorder(mList);

		if ( changeItem ) {
			mDataProvider.save();
		}
		myExpandableAdapter.setChildren( getChildrenData());
		// getChildrenData leaves the provider on the last category; point it back at the open one
		mDataProvider.setCategory(catList.getItemByIndex( getExpandedGroupPosition() ).getId() );
		myExpandableAdapter.notifyDataSetChanged();
		

	}
	
	/**
	 * Sends the open group's names and IDs, in their current order, to the sort screen; the
	 * returned ID order arrives in onActivityResult.
	 */
	private void startCustomSortActivity()
	{
		Intent intent = new Intent(this, CustomSortActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		MediaItemList list = mList;
		int count = list.size();
		for (int i = 0; i < count; i ++) {
			MediaItem item = list.get(i);
			SortItem sortItem = new SortItem(item.getName(), item.getID());
			listSortItem.add(sortItem);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		intent.putExtra("sort", bundle);
		startActivityForResult(intent, ListAdapterBase.REQUEST_CODE_CUSTOM_SORT);
	}
	
	/**
	 * Offers only deletable items from the provider's current list; the chosen IDs come back in
	 * onActivityResult.
	 */
	private void startDeleteItemActivity()
	{
		Intent intent = new Intent(this, DeleteItemActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		MediaItemList list = mDataProvider.getList();
		int count = list.size();
		for (int i = 0; i < count; i ++) {
			MediaItem item = list.get(i);
			if (isDeleteable(item)) {
				SortItem sortItem = new SortItem(item.getName(), item.getID());
				listSortItem.add(sortItem);
			}
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		intent.putExtra("delete", bundle);
		startActivityForResult(intent, ListAdapterBase.REQUEST_CODE_DELETE_ITEM);
	}
	
	private void makeText(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      if (requestCode == ListAdapterBase.REQUEST_CODE_CUSTOM_SORT) {
	    	  if (resultCode == RESULT_OK) {
		    	  Bundle bd = data.getExtras();
		    	  ArrayList<Integer> list = bd.getIntegerArrayList("sort_list");
		    	  sortWithIdList(list);
		    	}
	      }
	      else if (requestCode == ListAdapterBase.REQUEST_CODE_DELETE_ITEM) {
	    	  if (resultCode == RESULT_OK) {
	        	  Bundle bd = data.getExtras();
	        	  ArrayList<Integer> deletedList = bd.getIntegerArrayList("deleted_list");
	        	  deleteList(deletedList);
	        	}
	      }
	      super.onActivityResult(requestCode, resultCode, data);
	  }
	
	/**
	 * Orders mList by the returned IDs, writes that order into the provider's whole list, saves
	 * it, then rebuilds the view.
	 */
	private void sortWithIdList(ArrayList<Integer> list)
	{
		mList.sortWithIdList(list);
		mDataProvider.reorder(mList);
		mDataProvider.save();
		onChangedEnd();
	}
	
	/**
	 * Each ID removes at most one item: the first item in mList with that ID, removed by its
	 * position. IDs that are not found are skipped.
	 */
	public void deleteList(ArrayList<Integer> list) {
		for (int i = 0; i < list.size(); i ++) {
			int id = list.get(i);
			for (int j = 0; j < mList.size(); j ++) {
				MediaItem item = mList.get(j);
				if (item.getID() == id) {
					mDataProvider.remove(j);
					break;
				}
			}
		}
		// the open category's list is a copy: take the groups' lists again
		onChangedEnd();
	}
	
	/**
	 * OK on the offline dialog opens the system wireless settings.
	 */
	private DialogInterface.OnClickListener mSettingBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				MyNetworkStreamActivity.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * A name is valid only when no playlist has exactly the same name; the comparison is
	 * case-sensitive, so "mix" is accepted beside "Mix".
	 */
	private NameChangedListener mNameChangedListener = new NameChangedListener()
	{

		@Override
		public boolean isValidateName(String newName) {
			boolean result  = false;
			PlaylistArray plArray = mDataProvider.getPlaylistArray(false);
			for (Playlist pl : plArray ) {
				if ( newName.compareTo( pl.getName() ) == 0) {
					return result;
				}
			}
			result = true;
			return result;
			
		}
		
	};
	
	
}
