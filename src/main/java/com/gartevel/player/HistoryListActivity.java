/*
 * Shows the playback history list. onCreate sets the layout and list view IDs before the base
 * onCreate runs, then creates a HistoryListAdapter and loads its list. Every restart posts a
 * message that, 800 ms later, makes the adapter sort its list again by last play time.
 */
package com.gartevel.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;

public class HistoryListActivity extends ListActivityBase {

    private static final String TAG = "HistoryListActivity";

    private Handler mResortHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayoutID = R.layout.activity_history;
        mListViewID = R.id.HistoryActivity_ListView;
        super.onCreate(savedInstanceState);

        mAdapter = new HistoryListAdapter(this, R.layout.list_item_history_list);
        mAdapter.list();
        onCreated();

        hanldEvent();
    }

    private void hanldEvent() {
        // The Handler is created in onCreate, so it is bound to the UI thread and handleMessage
        // may safely change the adapter. Any message it receives, whatever its content, triggers a
        // resort.
        mResortHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Resort history list now");
                ((HistoryListAdapter) mAdapter).resortList();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart send message after 800ms");
        Message msg = new Message();
        // onRestart relies on mResortHandler, which is only non-null once onCreate has run
        // hanldEvent.
        mResortHandler.sendMessageDelayed(msg, 800);
        super.onRestart();
    }

}
