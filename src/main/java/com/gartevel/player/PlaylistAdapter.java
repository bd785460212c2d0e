/*
 * Feeds a list view of playlists and handles what the user does with them. The playlist array
 * comes from the shared DataProviderManager through getPlaylist or onRefresh, and one of these
 * must run before the list is drawn. A tap opens the playlist's items. A long press stores the row
 * position and shows a play, rename and delete bar, and the chosen action and its dialog reply
 * both act on that stored position. Each add or delete then calls refreshControlStatus, which
 * switches the host activity between its empty-list text and the list.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * @class PlaylistAdapter
 * This class is used to add a base adapter for playlist.
 *
 */
public class PlaylistAdapter extends ArrayAdapter<Playlist> implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        QuickActionWidget.OnQuickActionClickListener, DialogInterface.OnClickListener, NameChangedListener {
    private static final String TAG = "PlaylistAdapter";

    //Request code for starting the delete item activity.
    public static final int REQUEST_CODE_DELETE_ITEM = 1;

    private PlaylistArray mPlaylists;   // The playlists will display in the list view.
    /**
     * The shared singleton instance. Its playlist array, type and current playlist index are also
     * read and set by the other list adapters and activities.
     */
    private DataProviderManager mItemListFactory = DataProviderManager.getInstance(); //The tool to generate/get a playlist data provider.
    private QuickActionWidget mQuickActionBar = null;
    private Context mContext;
    /**
     * Row of the last long press. The quick action handler and the dialog handler both use it, so
     * it must stay unchanged until the dialog is answered.
     */
    private int mLongClickItemPosition = 0;
    private NewRenameDialog mRenamePlaylistDlg = null;  //dialog for changing playlist's name.

    /**
     * Action IDs for the three quick actions; onQuickActionClicked switches on them.
     */
    private static final int ACTION_ID_PLAY = 0x200;
    private static final int ACTION_ID_RENAME = 0x201;
    private static final int ACTION_ID_DELETE = 0x202;

    public PlaylistAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mContext = context;
    }

    /**Get all playlists by using data provider.*/
    public void getPlaylist(){
        // false asks the provider for its playlist array without a refresh, while onRefresh passes
        // true.
        mPlaylists = mItemListFactory.getPlaylistArray(false);
        refreshControlStatus();
    }

    /**
     * Refresh the list of playlists.
     */
    public void onRefresh(){
        mPlaylists = mItemListFactory.getPlaylistArray(true);
        refreshControlStatus();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView == null){
            LayoutInflater i = LayoutInflater.from(mContext);
            view = i.inflate(R.layout.list_item_playlist_list, parent, false);
        }else{
            view = convertView;
        }

        Playlist pl = getItem(position);

        TextView tv = (TextView)view.findViewById(R.id.playlist_name);
        tv.setText(pl.getName());

        // Sums the durations of all items in the playlist; for example, items of 60000 and 30000
        // give 90000, which Utils.getTimeString formats. An empty playlist gives 0 and a count of
        // 0.
        long totalDuration = 0;
        MediaItemList itemList = pl.getItemList();
        int nCount = itemList.size();
        for(int i = 0; i < nCount; i++){
            totalDuration += itemList.get(i).getDuration();
        }

        tv = (TextView)view.findViewById(R.id.playlist_file_count);
        tv.setText(String.format(getContext().getString(R.string.text_playlist_file_count), nCount));

        tv = (TextView)view.findViewById(R.id.playlist_duration);
        tv.setText(Utils.getTimeString(getContext(), totalDuration));

        return view;
    }

    public int getCount(){
        // mPlaylists stays null until getPlaylist or onRefresh has run, so the adapter cannot be
        // drawn before then.
        return mPlaylists.size();
    }

    public Playlist getItem(int i){
        return mPlaylists.get(i);
    }

    public long getItemId(int position){
        // The ID is just the row position, so it changes when playlists are added or deleted.
        return position;
    }

    /**
     * Add a new playlist
     * @param playlistName The new playlist's name.
     */
    public void addNewPlaylist(String playlistName){
        Playlist pl = new Playlist();
        pl.setName(playlistName);
        // The playlist goes into the local array and is also saved through the provider.
        // refreshControlStatus then matters when this is the first playlist, because the list must
        // replace the empty text.
        mPlaylists.add(pl);
        mItemListFactory.savePlaylist(pl);

        Log.d(TAG, "addNewPlaylist " + playlistName + " count is " + mPlaylists.size());

        notifyDataSetChanged();
        refreshControlStatus();
    }

    /**
     * This event is to handle the event that a new quick action bar will pop out, so create the quick action bar.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        // The bar is built on the first long press only and then reused.
        prepareQuickActionBar();

        mLongClickItemPosition = position;
        // The position must be stored before the bar is shown, because onQuickActionClicked reads
        // it.
        mQuickActionBar.show(view);
        // Consumed, so the list does not also take it as a click.
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Intent mediaListIntent = new Intent(getContext(), PlaylistItemActivity.class);
        Bundle bdl = new Bundle(); //The object to pass to the playlist item activity.

        // The row position is nested in a bundle under "playlist_index"/"position", the keys
        // PlaylistItemActivity reads it back with.
        bdl.putInt("position", position);
        mediaListIntent.putExtra("playlist_index", bdl);
        getContext().startActivity(mediaListIntent);
    }

    /**
     * Create quick action bar for the each list item in the playlist.
     */
    private void prepareQuickActionBar(){
        if(mQuickActionBar == null){
            mQuickActionBar = new QuickActionBar(mContext);
            mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_playlist_play, R.string.quick_playlist_play, ACTION_ID_PLAY));
            mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_rename, R.string.quick_playlist_rename, ACTION_ID_RENAME));
            mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_delete, R.string.quick_action_remove, ACTION_ID_DELETE));
            mQuickActionBar.setOnQuickActionClickListener(this);
        }
    }

    public void onQuickActionClicked(QuickActionWidget widget, int actionID){
        switch(actionID){
            case ACTION_ID_PLAY:{
                Playlist pl = mPlaylists.get(mLongClickItemPosition);
                MediaItemList itemList = pl.getItemList();
                if(itemList.size() > 0){
                    Intent mediaListIntent = new Intent(getContext(), PlayerActivity.class);
                    Bundle bdl = new Bundle(); //The object to pass to player activity.

                    // Starts at the item whose ID matches the playlist's last item ID. For
                    // example, a last ID of 42 stored at index 3 gives 3. A negative ID or an ID
                    // with no match gives 0.
                    int pos = 0;
                    int id = pl.getLastItemId();
                    if( id >= 0 ){
                        for(int i = 0; i < itemList.size(); i++){
                            if( id == itemList.get(i).getID()){
                                pos = i;
                                break;
                            }
                        }
                    }

                    bdl.putInt("index", pos);
                    mediaListIntent.putExtra("playlist", bdl);
                    // The provider's type and current playlist index are set before the player
                    // starts, so it works from this playlist. An empty playlist starts nothing.
                    mItemListFactory.setType(DataProviderBase.DATA_TYPE_PLAYLIST);
                    mItemListFactory.setCurrentPlaylistIndex(mLongClickItemPosition);
                    getContext().startActivity(mediaListIntent);
                }
                break;
            }
            case ACTION_ID_RENAME:{
                Playlist pl = mPlaylists.get(mLongClickItemPosition);
                // This adapter is passed twice, as the click listener and as the name listener, so
                // the rename dialog's buttons and name changes both come back here.
                mRenamePlaylistDlg = new NewRenameDialog(getContext(), R.string.rename_playlist_title, R.string.playlist_name, pl.getName(), this, this);
                mRenamePlaylistDlg.show();
                // The confirm button starts disabled after the dialog is shown.
                mRenamePlaylistDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                break;
            }
            case ACTION_ID_DELETE:{
                String fmt = mContext.getString(R.string.msg_delete_playlist);
                ConfirmDialog mConfirmDialog = new ConfirmDialog(mContext, R.string.app_name,
                                                String.format(fmt, mPlaylists.get(mLongClickItemPosition).getName()), R.string.dialog_button_ok, this);
                mConfirmDialog.show();
                break;
            }
        }
    }

    /**
     * Handle the dialog's onClick event.
     */
    public void onClick(DialogInterface dialog, int which){
        // The rename dialog is recognised by identity with the stored instance. The confirm dialog
        // is recognised by its exact class, so a subclass would not match.
        if(dialog == mRenamePlaylistDlg){
            if(which == DialogInterface.BUTTON_POSITIVE){
                String newName = mRenamePlaylistDlg.getNewName();

                Playlist pl = mPlaylists.get(mLongClickItemPosition);
                pl.setName(newName);
                mItemListFactory.savePlaylist(pl);
                notifyDataSetChanged();
            }
        } else if (dialog.getClass() == ConfirmDialog.class){
            if(which == DialogInterface.BUTTON_POSITIVE){
                // Deletes by the long-pressed row index in the provider, which assumes the
                // provider's order matches mPlaylists.
                mItemListFactory.deletePlaylist(mLongClickItemPosition);
                notifyDataSetChanged();
                refreshControlStatus();
            }
        }
    }

    /**
     * Refresh the controls' visibility when adding and deleting playlist.
     */
    private void refreshControlStatus() {
        // mContext must be an Activity whose layout holds both views, because getPlaylist,
        // onRefresh and every add or delete all lead here.
        Activity a = (Activity)mContext;

        TextView tv = (TextView)a.findViewById(R.id.playlist_empty);
        ListView lv = (ListView)a.findViewById(R.id.playlist_list_view);
        // With no playlists the empty text is shown and the list is hidden; otherwise the reverse.
        if( mPlaylists.size() <= 0){
            tv.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle the "delete" option menu item for deleting several playlist.
     *
     * @param item The selected menu item.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.menu_delete_item: {
                Intent containerIntent = new Intent(getContext(), DeleteItemActivity.class);
                ArrayList<SortItem> arr = new ArrayList<SortItem>();
                // Each playlist becomes a name/ID SortItem, so the delete screen can report IDs,
                // not positions.
                for(Playlist pl : mPlaylists){
                    SortItem item1 = new SortItem(pl.getName(), pl.getID());
                    arr.add(item1);
                }
                Bundle b = new Bundle();
                b.putParcelableArrayList("list", arr);
                containerIntent.putExtra("delete", b);
                Activity a = (Activity)mContext;
                // Started for a result with REQUEST_CODE_DELETE_ITEM, so the hosting activity can
                // recognise the reply.
                a.startActivityForResult(containerIntent, REQUEST_CODE_DELETE_ITEM);
                return true;
            }
            default: {
                // Returning false lets the caller handle other menu items.
                return false;
            }
        }
    }

    /**
     * Delete playlists as the ID list.
     * @param idList The playlist id list to be deleted.
     */
    public void deletePlaylist(ArrayList<Integer> idList) {
        // For each ID, a linear scan finds the playlist's index and deletes by that index through
        // the provider. For example, ID 7 in playlists with IDs [3, 7] deletes index 1. IDs that
        // are not found are skipped.
        for(Integer i : idList) {
            int nCount = 0;
            int id = i.intValue();
            for(Playlist pl : mPlaylists) {
                if( pl.getID() == id) {
                    mItemListFactory.deletePlaylist(nCount);
                    break;
                }
                nCount++;
            }
        }
        notifyDataSetChanged();
        refreshControlStatus();
    }

    /**
     * Get a new default name for create playlist.
     * @return The new default name for creating/renaming playlist.
     */
    public String getNewPlaylistName(){
        // Passes the current playlists so Utils.getNewName can take them into account.
        return Utils.getNewName(mContext, R.string.new_playlist_name_default, mPlaylists);
    }

    /**
     * Returns false if newName equals any existing playlist name exactly, using a case-sensitive
     * compareTo. With no playlists any name passes.
     */
    public boolean isValidateName(String newName){
        for(Playlist pl : mPlaylists){
            if(0 == newName.compareTo(pl.getName()))
                return false;
        }
        return true;
    }
}
