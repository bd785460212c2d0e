/*
 * Shows the items of one playlist. The playlist's position arrives in the launching intent and is
 * handed to a PlaylistItemAdapter, and the adapter's empty-state controls are refreshed when items
 * are added.
 */
package com.gartevel.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class PlaylistItemActivity extends ListActivityBase {

    private static final String TAG = "PlaylistItemActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and list view IDs are assigned before super.onCreate() runs.
        mLayoutID = R.layout.activity_playlist_item;
        mListViewID = R.id.playlist_item_list_view;
        super.onCreate(savedInstanceState);
        mAdapter = new PlaylistItemAdapter(this, R.layout.list_item_playlist_in_playlist);

        // Reads the "playlist_index"/"position" bundle put by PlaylistAdapter.onItemClick. The
        // activity fails if it is started without that bundle.
        int index = getIntent().getExtras().getBundle("playlist_index").getInt("position");
        ((PlaylistItemAdapter)mAdapter).setCurrentPlaylistIndex(index);

        // Called only after mAdapter is set and points at the right playlist.
        onCreated();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.playlist_item_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Only a successful return from the add-item screen redraws the list and updates the empty
        // text. Every other result goes to the base class.
        if( requestCode == PlaylistItemAdapter.REQUEST_CODE_ADD_ITEM  && resultCode == RESULT_OK){
            Log.d(TAG, "onActivityResult");
            mAdapter.notifyDataSetChanged();
            ((PlaylistItemAdapter)mAdapter).refreshControls();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
