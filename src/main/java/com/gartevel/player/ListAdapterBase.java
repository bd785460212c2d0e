/*
 * Backs a media list screen. The adapter reads its items from the shared DataProviderManager
 * singleton and mirrors loading and thumbnail progress in the action bar, an empty-state text view
 * and a progress dialog. It routes clicks, long clicks, quick actions and menu items to playback,
 * sorting, deletion and playlist actions. Call list() first: it sets the provider's type to
 * mDataType, registers this adapter as the provider's change listener and caches the provider's
 * list in mList, which getCount and getItem read. A long click stores mLongClickItemPosition, and
 * the later quick action, dialog and delete callbacks act on that stored position.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListAdapterBase extends ArrayAdapter<MediaItem> implements
		AdapterView.OnItemClickListener, OnMediaItemChangedListener,
		AdapterView.OnItemLongClickListener, QuickActionWidget.OnQuickActionClickListener,
		DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult for the custom sort and delete screens, so
	 * the owning activity can tell their results apart.
	 */
	public static final int REQUEST_CODE_CUSTOM_SORT = 1;
	public static final int REQUEST_CODE_DELETE_ITEM = 2;

	/**
	 * Ids of the quick action bar entries. onQuickActionClicked dispatches on them, and
	 * prepareQuickActionBar removes or re-inserts the delete and add-to-playlist entries by id.
	 */
	protected static final int ACTION_ID_ADD_PLAYLIST = 257;
	private static final int ACTION_ID_REPLAY = 256;
	private static final int ACTION_ID_ATTRIBUTE = 259;
	private static final int ACTION_ID_DELETE = 258;

	protected QuickActionWidget mQuickActionBar = null;
	protected MediaItemList mList;
	/**
	 * Position of the item last long-clicked, read by the quick actions, the add-to-playlist
	 * dialogs and the delete confirmation; it stays valid only while the list is unchanged.
	 */
	protected int mLongClickItemPosition = 0;

	private AddToPlaylistDialog mAddPlaylistDlg = null;
	private NewRenameDialog mNewPlaylistDlg = null;

	/**
	 * Texts for mTextViewStates: mTextEmptyListView when the list has no items, mTextLoading while
	 * the provider loads; both are null here. A non-null mDeleteMsg replaces the per-media-type
	 * delete confirmation text.
	 */
	protected String mTextEmptyListView = null;
	protected String mTextLoading = null;
	protected TextView mTextViewStates = null;
	protected String mDeleteMsg = null;

	protected DataProviderManager mDataProvider;
	/**
	 * Handed to the provider by list(); it stays -1 unless set.
	 */
	protected int mDataType = -1;

	/**
	 * Handles a pick in the add-to-playlist dialog; position indexes the provider's playlist
	 * array. The toast reports either success or that the long-clicked item was already in that
	 * playlist.
	 */
	private AdapterView.OnItemClickListener mAddPlaylistDlgItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			mAddPlaylistDlg.dismiss();

			String msg;
			if (addMediaItemToPlaylist(position)) {
				msg = String.format(
						mContext.getString(R.string.msg_success_add_playlist),
						getItem(mLongClickItemPosition).getName());
			} else {
				msg = String.format(mContext
						.getString(R.string.msg_playlist_item_exsiting),
						getItem(mLongClickItemPosition).getName());
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Accepts a new playlist name only if no existing playlist has exactly that name. compareTo is
	 * case-sensitive, so with a playlist "Mix" the name "Mix" is refused but "mix" is accepted.
	 */
	private NameChangedListener mNameChangedListener = new NameChangedListener() {

		@Override
		public boolean isValidateName(String name) {
			boolean result = false;
			PlaylistArray plArray = mDataProvider.getPlaylistArray(false);
			for (Playlist pl : plArray) {
				if (name.compareTo(pl.getName()) == 0) {
					return result;
				}
			}
			result = true;
			return result;
		}
	};

	/**
	 * Abort button of the thumbnail progress dialog; it asks the provider to interrupt its thread.
	 */
	private DialogInterface.OnClickListener mAbortBtnListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mDataProvider.interruptThread();
		};
	};

	private ProgressBar mActionBarProgress;
	private ImageButton mBtnRefersh;
	protected Context mContext;
	protected ImageButton mBtnHome;
	/**
	 * Thumbnail progress: mThumbnailCount is the count given to onGetThumbnailStart, and
	 * mCurrentThumbnail counts the onMediaItemChanged(true) calls received since then.
	 */
	private int mThumbnailCount = 0;
	private int mCurrentThumbnail = 0;
	private ProgressDialog mGetThumbnailPrgDlg = null;
	/**
	 * True between onChangedBegin and onChangedEnd. While set, long clicks are ignored and menu
	 * actions other than options and help are refused.
	 */
	protected boolean mIsLoading = false;
	protected Bitmap mBitmapFileDefault;
	protected Bitmap mBitmapFileMusic;

	// constructor
	// --------------------------------------------
	public ListAdapterBase(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		mContext = context;
		Resources res = mContext.getResources();
		mBitmapFileDefault = BitmapFactory.decodeResource(res,
				R.drawable.ic_default_file);
		mBitmapFileMusic = BitmapFactory.decodeResource(res,
				R.drawable.ic_music_file);

		mDataProvider = DataProviderManager.getInstance();

		// The context must be an Activity whose layout holds the action bar progress bar and
		// reload button, since both are used without null checks. The search button and the
		// empty-state view may be absent.
		Activity activity = (Activity) mContext;
		mActionBarProgress = (ProgressBar) activity
				.findViewById(R.id.ActionBar_Progress);
		mBtnRefersh = (ImageButton) activity.findViewById(R.id.ActionBar_Reload);
		mBtnRefersh.setOnClickListener(this);
		mBtnHome = (ImageButton) activity.findViewById(R.id.ActionBar_Home);
		
		ImageButton btnSearch = (ImageButton) activity.findViewById(R.id.ActionBar_Search);
		if (btnSearch != null){
			btnSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				  ((Activity)mContext).onSearchRequested();
				}
			});
		}

		mTextViewStates = (TextView) activity.findViewById(R.id.listview_empty);
	}

	/**
	 * Must run before getCount or getItem, which read mList. Because the provider is a shared
	 * singleton, its type and listener are set again on each call before listing.
	 */
	public void list() {
		mDataProvider.setType(mDataType);
		mDataProvider.setItemChangedListener(this);
		mDataProvider.list(false);
		mList = mDataProvider.getList();
		refreshControlStatus();
	}

	@Override
	public int getCount() {
		int count = mList.size();
		return count;
	};

	@Override
	public MediaItem getItem(int position) {
		return mList.get(position);
	};

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items are sorted or removed.
		return position;
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A plain click plays the item from its saved position with automatic decoder choice.
		startPlayerActivity(position, false, false);
	}

	/**
	 * True when any of the item's tracks is a text track; false when the item has no track info.
	 */
	protected boolean hasSubtitle(MediaItem item) {
		boolean result = false;
		TrackInfo[] tracks = item.getTrackInfo();
		if (tracks != null) {
			for (TrackInfo ti : tracks) {
				if (ti.getType() == TrackInfo.TRACK_TYPE_TEXT) {
					return true;
				}
			}
		}
		return result;
	}

	@Override
	public void onMediaItemChanged(boolean isGetThumbnail) {
		// With a dialog showing, each thumbnail call counts one finished thumbnail. For example,
		// with a count of 3, the first two calls move the bar to 1 and 2, and the third dismisses
		// the dialog and resets both counters to 0. Without a dialog, nothing is counted.
		if (isGetThumbnail && (mGetThumbnailPrgDlg != null)) {
			mCurrentThumbnail++;
			if (mCurrentThumbnail == mThumbnailCount) {
				mGetThumbnailPrgDlg.dismiss();
				mCurrentThumbnail = 0;
				mThumbnailCount = 0;
			} else {
				mGetThumbnailPrgDlg.setProgress(mCurrentThumbnail);
			}
		}
		refreshControlStatus();
		notifyDataSetChanged();
	}

	@Override
	public void onChangedBegin() {
		// Loading start: the spinner replaces the reload button, and the state view shows the
		// loading text.
		mIsLoading = true;
		mActionBarProgress.setVisibility(View.VISIBLE);
		mBtnRefersh.setVisibility(View.GONE);
		if (mTextViewStates != null) {
			mTextViewStates.setVisibility(View.VISIBLE);
			mTextViewStates.setText(mTextLoading);
		}
	};

	@Override
	public void onChangedEnd() {
		// Loading end: the reload button comes back, and refreshControlStatus then hides the state
		// view or shows the empty-list text.
		mIsLoading = false;
		mActionBarProgress.setVisibility(View.GONE);
		mBtnRefersh.setVisibility(View.VISIBLE);
		refreshControlStatus();

	};


	/**
	 * Sorts the cached list and passes it to the provider's reorder. The order is saved only when
	 * changeItem is true; the menu sort entries pass true.
	 */
	public void sort(boolean asc, boolean changeItem) {
		mList.sort(asc, changeItem);
		mDataProvider.reorder(mList);
		notifyDataSetChanged();
		if (changeItem) {
			mDataProvider.save();
		}
	}

	/**
	 * Orders the items by the given id list, passes the result to the provider's reorder, and
	 * always saves.
	 */
	public void sortWithIdList(ArrayList<Integer> list) {
		mList.sortWithIdList(list);
		mDataProvider.reorder(mList);
		notifyDataSetChanged();
		mDataProvider.save();
	}

	public void deleteList(ArrayList<Integer> list) {
		// Each listed id removes at most one item: the inner loop stops at the first match, and
		// ids not present are skipped. remove takes an index into the current list, so mList is
		// fetched again after every removal to keep later indices in step. The view is notified
		// once at the end.
		for (int i = 0; i < list.size(); i++) {
			int id = list.get(i);

			for (int j = 0; j < mList.size(); j++) {
				MediaItem item = mList.get(j);
				if (item.getID() == id) {
					mDataProvider.remove(j);
					// A category's list is a copy: take it again without the removed item.
					mList = mDataProvider.getList();
					break;
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Records the position for the later quick action, dialog and delete callbacks. The long
		// click is consumed, so the list does not also take it as a click.
		if (!mIsLoading) {
			mLongClickItemPosition = position;
			prepareQuickActionBar();
			mQuickActionBar.show(v);
		}
		return true;
	}

	/**
	 * Adds the long-clicked item to the playlist at the given index of the provider's playlist
	 * array, then saves that playlist. If an item with the same ID is already in it, nothing is
	 * added or saved. Returns true when added and false when already present.
	 */
	private boolean addMediaItemToPlaylist(int position) {
		boolean result = false;
		Playlist pl = mDataProvider.getPlaylistArray(false).get(position);
		MediaItem item = getItem(mLongClickItemPosition);
		MediaItemList list = pl.getItemList();
		boolean isExist = false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getID() == item.getID()) {
				isExist = true;
			}
		}

		if (!isExist) {
			list.add(mList.get(mLongClickItemPosition));
			mDataProvider.savePlaylist(pl);
		}

		return isExist ? result : true;
	}

	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int id) {

		switch (id) {
		case ACTION_ID_REPLAY:
			startPlayerActivity(mLongClickItemPosition, true, false);
			break;
		case ACTION_ID_ADD_PLAYLIST:
			mAddPlaylistDlg = new AddToPlaylistDialog(mContext, this,
					mAddPlaylistDlgItemClickListener);
			mAddPlaylistDlg.show();
			break;
		case ACTION_ID_DELETE:
			// A custom mDeleteMsg wins. Otherwise the text is chosen by media type; for any other
			// type idMsg stays 0 and msg stays null.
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
				}
				if (idMsg > 0){
			     msg = getContext().getString(idMsg);   
				}
			}

			// The OK button comes back to onClick(DialogInterface, int), which removes the item at
			// mLongClickItemPosition.
			ConfirmDialog dlg = new ConfirmDialog(mContext,
					R.string.app_name, msg, R.string.dialog_button_ok, this);
			dlg.show();
			break;
		case ACTION_ID_ATTRIBUTE:
			MediaItem item = mList.get(mLongClickItemPosition);
			MediaFilePropertiesDialog mfpd = new MediaFilePropertiesDialog(
					mContext, item);
			mfpd.show();
			break;
		default:
		}
	}

	/**
	 * Builds the bar once and reuses it, then adjusts it for the long-clicked item. Delete is
	 * removed when isDeleteable is false and otherwise re-inserted at index 2 if missing.
	 * Add-to-playlist is removed for DVD items and otherwise re-inserted at index 1 if missing.
	 */
	protected void prepareQuickActionBar() {
		if (mQuickActionBar == null) {
			mQuickActionBar = new QuickActionBar(mContext);
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_replay, R.string.quick_action_replay,
					ACTION_ID_REPLAY));
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_add_playlist,
					R.string.quick_action_add_playlist, ACTION_ID_ADD_PLAYLIST));
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_delete, R.string.quick_action_remove,
					ACTION_ID_DELETE));
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_attribute,
					R.string.quick_action_attribute, ACTION_ID_ATTRIBUTE));

			mQuickActionBar.setOnQuickActionClickListener(this);
		}

		if (mQuickActionBar != null) {
			if (!isDeleteable(getItem(mLongClickItemPosition))) {
				mQuickActionBar.deleteQuickAction(ACTION_ID_DELETE);
			} else {
				if (!mQuickActionBar.isQuickActionExisting(ACTION_ID_DELETE)) {
					mQuickActionBar.insertQuickAction(new QuickAction(
							mContext, R.drawable.quick_delete,
							R.string.quick_action_remove, ACTION_ID_DELETE), 2);
				}
			}

			// DVD items cannot be added to a playlist
			if (getItem(mLongClickItemPosition).getMediaType() == MediaItem.MEDIA_TYPE_DVD) {
				mQuickActionBar
						.deleteQuickAction(ACTION_ID_ADD_PLAYLIST);
			} else {
				if (!mQuickActionBar
						.isQuickActionExisting(ACTION_ID_ADD_PLAYLIST)) {
					mQuickActionBar
							.insertQuickAction(
									new QuickAction(mContext,
											R.drawable.quick_add_playlist,
											R.string.quick_action_add_playlist,
											ACTION_ID_ADD_PLAYLIST), 1);
				}
			}
		}
	}

	/**
	 * Interrupts the provider's thread before launching. A replay resets the saved position to 0
	 * and the last chapter and title to -1. The player receives a bundle under the "playlist"
	 * extra holding the item index and the decoder mode: software when forceSoft is true,
	 * automatic otherwise.
	 */
	protected void startPlayerActivity(int pos, boolean replay, boolean forceSoft) {
		Intent intent = new Intent(mContext, PlayerActivity.class);
		mDataProvider.interruptThread();

		if (replay) {
			MediaItem item = mList.get(pos);
			item.setPosition(0L);
			item.setLastChapter(-1);
			item.setLastTitle(-1);
		}

		Bundle bundle = new Bundle();
		bundle.putInt("index", pos);
		bundle.putInt("decode_mode", forceSoft ? MediaPlayerManager.DECODER_MODE_SOFTWARE : MediaPlayerManager.DECODER_MODE_AUTO);
        intent.putExtra("playlist", bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Options and help are always allowed. Any other menu id is refused with a toast while
	 * loading.
	 */
	protected boolean isCanExecute(int id) {
		boolean result = true;

		final int[] itemIds = { R.id.menu_options, R.id.menu_help };
		for (int itemId : itemIds) {
			if (id == itemId) {
				return result;
			}
		}

		if (mIsLoading) {
			Toast.makeText(getContext(),
					getContext().getString(R.string.msg_is_loading),
					Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	/**
	 * Returns false for ids it does not know, so other handlers can take them. It returns true for
	 * handled ids and also for ids refused while loading.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		int itemId = item.getItemId();

		if (isCanExecute(itemId)) {
			switch (itemId) {

			case R.id.menu_options:
				mContext.startActivity(new Intent(mContext,
						PlayerPreferences.class));
				break;

			case R.id.menu_help:
				Intent intent = new Intent(mContext, HelpActivity.class);
				mContext.startActivity(intent);
				break;

			case R.id.menu_sort_by_asc:
				sort(true, true);
				break;
			case R.id.menu_sort_by_des:
				sort(false, true);
				break;

			case R.id.menu_sort_by_custom:
				startCustomSortActivity();
				break;

			case R.id.menu_delete_item:
				startDeleteItemActivity();
				break;

			default:
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Sends the custom sort screen one name and ID pair per item, in the provider's current order,
	 * under key "list" in the "sort" extra. The result comes back with REQUEST_CODE_CUSTOM_SORT.
	 */
	private void startCustomSortActivity() {
		Intent intent = new Intent(mContext, CustomSortActivity.class);

		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();

		MediaItemList list = mDataProvider.getList();
		int count = list.size();
		for (int i = 0; i < count; i++) {
			MediaItem item = list.get(i);
			SortItem sortItem = new SortItem(item.getName(), item.getID());
			listSortItem.add(sortItem);
		}

		Bundle b = new Bundle();
		b.putParcelableArrayList("list", listSortItem);
		intent.putExtra("sort", b);

		((Activity) mContext).startActivityForResult(intent,
				REQUEST_CODE_CUSTOM_SORT);
	}

	/**
	 * Returns true for every item here. The result decides both the quick delete entry and which
	 * items reach the delete screen.
	 */
	protected boolean isDeleteable(MediaItem item) {
		return true;
	}

	/**
	 * Built like the custom sort request, but it lists only deletable items and uses the "delete"
	 * extra and REQUEST_CODE_DELETE_ITEM.
	 */
	private void startDeleteItemActivity() {
		Intent intent = new Intent(mContext, DeleteItemActivity.class);

		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();

		MediaItemList list = mDataProvider.getList();
		int count = list.size();
		for (int i = 0; i < count; i++) {
			MediaItem item = list.get(i);
			if (isDeleteable(item)) {
				SortItem sortItem = new SortItem(item.getName(), item.getID());
				listSortItem.add(sortItem);
			}
		}

		Bundle b = new Bundle();
		b.putParcelableArrayList("list", listSortItem);
		intent.putExtra("delete", b);

		((Activity) mContext).startActivityForResult(intent,
				REQUEST_CODE_DELETE_ITEM);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive button of the new-playlist dialog. It appends a playlist with the entered name,
		// then adds the long-clicked item at the last index, which is that new playlist. The new
		// playlist starts empty, so the add succeeds and the playlist is saved.
		if ((dialog == mNewPlaylistDlg) && (which == DialogInterface.BUTTON_POSITIVE)) {
			String name = mNewPlaylistDlg.getNewName();
			Playlist pl = new Playlist();
			pl.setName(name);
			mDataProvider.getPlaylistArray(false).add(pl);
			int index = mDataProvider.getPlaylistArray(false).size() - 1;

			String msg;
			if (addMediaItemToPlaylist(index)) {
				msg = String.format(
						mContext.getString(R.string.msg_success_add_playlist),
						getItem(mLongClickItemPosition).getName());
			} else {
				msg = String.format(mContext
						.getString(R.string.msg_playlist_item_exsiting),
						getItem(mLongClickItemPosition).getName());
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		} else if ((dialog.getClass() == ConfirmDialog.class)
				&& (which == DialogInterface.BUTTON_POSITIVE)) {
			mDataProvider.remove(mLongClickItemPosition);
			mList = mDataProvider.getList();
			notifyDataSetChanged();
			refreshControlStatus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Suggests a default name from Utils.getNewName against the existing playlists. It then
		// opens the name dialog, with mNameChangedListener checking names, and closes the add
		// dialog.
		case R.id.new_playlist:
			PlaylistArray plArray = mDataProvider.getPlaylistArray(false);
			String name = Utils.getNewName(mContext,
					R.string.new_playlist_name_default, plArray);
			mNewPlaylistDlg = new NewRenameDialog(mContext,
					R.string.new_playlist_dialog_title,
					R.string.playlist_name, name, this, mNameChangedListener);
			mNewPlaylistDlg.show();
			mAddPlaylistDlg.dismiss();
			break;

		case R.id.ActionBar_Reload:
			onRefresh();
			break;
		default:
		}
	}

	/**
	 * Hook for the reload button; it does nothing here.
	 */
	protected void onRefresh() {
	}

	@Override
	public void onGetThumbnailStart(int count, boolean isShowProgress) {
		mThumbnailCount = count;
		if (isShowProgress) {
		mGetThumbnailPrgDlg = new ProgressDialog(getContext());
		mGetThumbnailPrgDlg.setButton(DialogInterface.BUTTON_POSITIVE,
				getContext().getString(R.string.dialog_button_abort),
				mAbortBtnListener);
		mGetThumbnailPrgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mGetThumbnailPrgDlg.setTitle(R.string.load_thumbnail_title);
		mGetThumbnailPrgDlg.setMessage(getContext().getString(
				R.string.load_thumbnail_text));
		mGetThumbnailPrgDlg.setIndeterminate(false);
		mGetThumbnailPrgDlg.setCancelable(false);
		mGetThumbnailPrgDlg.setMax(count);
		mGetThumbnailPrgDlg.show();
		}
	};

	/**
	 * Shows the empty-list text when there are no items and hides the state view otherwise.
	 */
	protected void refreshControlStatus() {
		if (mTextViewStates != null) {
			if (getCount() > 0) {
				mTextViewStates.setVisibility(View.GONE);
			} else {
				mTextViewStates.setVisibility(View.VISIBLE);
				mTextViewStates.setText(mTextEmptyListView);
			}
		}
	}
}
