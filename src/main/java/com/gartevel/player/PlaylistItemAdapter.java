/*
 * Lists the media items of the current playlist. setCurrentPlaylistIndex switches the shared data
 * provider to playlist mode, selects the playlist, takes its item list into mList and sets the
 * action bar title. Deleting, sorting and adding change the provider's playlist. Sorts and
 * reorders are then saved back, and refreshControls switches between the empty message and the
 * list.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistItemAdapter extends ListAdapterBase{

    public static final int REQUEST_CODE_ADD_ITEM = 100;

    public PlaylistItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mDeleteMsg = context.getString(R.string.msg_delete_playlist_item);
    }

    public void setCurrentPlaylistIndex(int index){
        // Type and index must be set before getList(), because getList() returns the list of the
        // selected playlist.
        mDataProvider.setType(DataProviderBase.DATA_TYPE_PLAYLIST);
        mDataProvider.setCurrentPlaylistIndex(index);
        mList = mDataProvider.getList();
        String name = mDataProvider.getPlaylistArray(false).get(index).getName();

        //Set the title for the current playlist.
        TextView tvTitle = (TextView)((Activity)mContext).findViewById(R.id.ActionBar_Title);
        tvTitle.setText(name);

        refreshControls();
    }

    public void refreshControls(){

        //Set the info for the list if the current playlist is empty.
        String strName = mDataProvider.getPlaylist(mDataProvider.getCurrentPlaylistIndex()).getName();
        String fmtText = getContext().getString(R.string.text_no_item_in_playlist);
        String infoTmp = String.format(fmtText, strName);
        TextView tvNoItem = (TextView)((Activity)mContext).findViewById(R.id.playlist_item_empty);
        tvNoItem.setText(infoTmp);
        ListView lv = (ListView)((Activity)mContext).findViewById(R.id.playlist_item_list_view);
        if( mList.size() <= 0){
            tvNoItem.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        } else {
            tvNoItem.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView == null){
            LayoutInflater i = LayoutInflater.from(mContext);
            view = i.inflate(R.layout.list_item_playlist_in_playlist, parent, false);
        }else{
            view = convertView;
        }

        MediaItem item = mList.get(position);

        int idText = R.id.playlist_item_name;
        TextView tv = (TextView)view.findViewById(idText);
        tv.setText(item.getName());

        long duration = item.getDuration();
        tv = (TextView)view.findViewById(R.id.playlist_item_duration);
        // A duration of zero or less hides the duration text.
        if(duration > 0){
            tv.setVisibility(View.VISIBLE);
            tv.setText(Utils.getTimeString(mContext, duration));
        } else {
            tv.setVisibility(View.GONE);
        }

        String ext = item.getExtension();
        String strText;
        tv = (TextView)view.findViewById(R.id.playlist_item_extension_size);
        // Extension and size are shown as "ext | size" only when the item has an extension.
        if( null != ext){
            strText = String.format("%s | %s", ext, Utils.getFileSizeString(item.getFileSize()));
            tv.setVisibility(View.VISIBLE);
            tv.setText(strText);
        } else {
            tv.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a confirmed ConfirmDialog removes the long-pressed item. Other dialogs and buttons
        // fall through to the base class.
        if (dialog.getClass() == ConfirmDialog.class && which == DialogInterface.BUTTON_POSITIVE){
            mDataProvider.removeMediaItemFromPlaylist(mLongClickItemPosition);
            notifyDataSetChanged();
            refreshControls();
        } else {
            super.onClick(dialog, which);
        }
    }

    public void deleteList(ArrayList<Integer> list){
        int nCount = list.size();
        // For each ID, the current list is scanned and the first matching item is removed by its
        // index. IDs that are not found are skipped.
        for(int i = 0; i < nCount; i++){
            int id = list.get(i);
            int nLen = mList.size();
            for(int j = 0; j < nLen; j++){
                MediaItem item = mList.get(j);
                if( id == item.getID()){
                    mDataProvider.removeMediaItemFromPlaylist( j);
                    break;
                }
            }

        }
        notifyDataSetChanged();
        refreshControls();
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.menu_playlist_item_add: {
                Intent addItemIntent = new Intent(getContext(), AddItemActivity.class);
                Activity a = (Activity)mContext;
                a.startActivityForResult(addItemIntent, REQUEST_CODE_ADD_ITEM);
                return true;
            }
            case R.id.menu_sort_by_asc: {
                // Sorting ascending (true) or descending (false) is followed by a save so that the
                // new order persists.
                sort(true, false);
                saveCurrentPlaylist();
                return true;
            }
            case R.id.menu_sort_by_des: {
                sort(false, false);
                saveCurrentPlaylist();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Save the current playlist whenever the playlist is changed.
     */
    private void saveCurrentPlaylist() {
        // Looked up again on each call, so it saves whichever playlist the provider currently has
        // selected.
        int nIndex = mDataProvider.getCurrentPlaylistIndex();
        Playlist pl = mDataProvider.getPlaylist(nIndex);
        mDataProvider.savePlaylist(pl);
    }

    protected void prepareQuickActionBar(){

        // super puts action 257 back on each long-press, so it is removed each time.
        super.prepareQuickActionBar();
        //The add-to-playlist action is not offered for playlist items.
        mQuickActionBar.deleteQuickAction(ACTION_ID_ADD_PLAYLIST);
    }

    protected void onRefresh(){
        super.onRefresh();
    }

    public void sortWithIdList(ArrayList<Integer> arrIds){
        // Reorders the list to follow the given IDs, then redraws and saves it.
        mList.sortWithIdList(arrIds);
        notifyDataSetChanged();
        saveCurrentPlaylist();
    }
}
