/*
 * Lists DVD folders through ListActivityBase, assigning mLayoutID and mListViewID before
 * super.onCreate runs, then creating the adapter, starting its listing and calling onCreated.
 */
package com.gartevel.player;

import android.os.Bundle;
import android.view.Menu;

public class DVDListActivity extends ListActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayoutID = R.layout.activity_dvd_folder;
        mListViewID = R.id.DVDListActivity_ListView;
        super.onCreate(savedInstanceState);
        mAdapter = new DVDListAdapter(DVDListActivity.this, R.layout.list_item_dvdlist_thumbs);
        mAdapter.list();
        onCreated();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_list_menu, menu);
        return true;
    }

    @Override
    protected void onStop() {
        // Interrupts the data provider's thread when the screen stops, before the base class's own
        // onStop handling.
        DataProviderManager.getInstance().interruptThread();
        super.onStop();
    }
}
