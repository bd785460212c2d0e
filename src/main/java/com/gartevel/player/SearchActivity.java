/*
 * Runs a search and lists the matching media items. It remembers the data provider's type at
 * construction and restores it in onDestroy, because the search adapter switches the shared
 * provider to search mode. New query intents rerun the search in the same activity.
 */
package com.gartevel.player;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class SearchActivity extends ListActivityBase {
    private static final String TAG = "SearchActivity";

    /**
     * Captured in the constructor, before onCreate lets SearchAdapter set the type to search.
     */
    private final int mLastType;

    public SearchActivity() {
        mLastType = DataProviderManager.getInstance().getType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayoutID = R.layout.activity_search;
        mListViewID = R.id.search_list_view;
        super.onCreate(savedInstanceState);

        // The reload button and its separator are hidden on the search screen.
        ImageButton reload = (ImageButton)findViewById(R.id.ActionBar_Reload);
        reload.setVisibility(View.GONE);
        View v = findViewById(R.id.ActionBar_Right_Separator);
        v.setVisibility(View.GONE);

        Intent queryIntent = getIntent();
        String queryStr = getQueryString(queryIntent);
        SearchAdapter adapter = new SearchAdapter(this, R.layout.list_item_videolist_thumbs);
        adapter.setQuery(queryStr);
        adapter.listQueryResult();
        mAdapter = adapter;
        onCreated();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ((SearchAdapter)mAdapter).setQuery(getQueryString(intent));
        ((SearchAdapter)mAdapter).listQueryResult();
        // The adapter takes a new list from the provider, so the view has to be told that the data
        // changed.
        mAdapter.notifyDataSetChanged();

        super.onNewIntent(intent);
    }

    private String getQueryString(Intent intent){
        // This is null if the intent has no SearchManager.QUERY extra.
        String query = intent.getStringExtra(SearchManager.QUERY);
        Log.d(TAG, "Create Intent query:" + query);

        return query;
    }

    @Override
    public void onDestroy() {
        // Restores the type that was active before the search, for the screens that use the
        // provider next.
        DataProviderManager.getInstance().setType(mLastType);
        super.onDestroy();
    }
}
