/*
 * Shows the video list on top of ListActivityBase. The layout and list IDs are set before
 * super.onCreate runs.
 */
package com.gartevel.player;

import android.os.Bundle;
import android.view.Menu;

public class VideoListActivity extends ListActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mLayoutID = R.layout.activity_video_list;
    	mListViewID = R.id.VideoListActivity_ListView;
        super.onCreate(savedInstanceState);
        
        mAdapter = new VideoListAdapter(this, R.layout.list_item_videolist_thumbs);
        mAdapter.list();
        onCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_list_menu, menu);
        return true;
    }
    
    @Override
    protected void onStop() {
        // Stops the provider's thread when the screen is no longer visible.
        DataProviderManager.getInstance().interruptThread();
        super.onStop();
    }

	/**
	 * The home action moves the adapter to its next category.
	 */
	@Override
	protected void onHome() {
		((VideoListAdapter)mAdapter).nextCategory();
	}
}
