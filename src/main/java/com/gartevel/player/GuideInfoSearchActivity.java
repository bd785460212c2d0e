/*
 * Lists guide entries matching a search query taken from the SearchManager.QUERY extra.
 * onNewIntent repeats the lookup in place when a new search arrives for the running activity.
 * GuideInfoSearchAdapter holds the query and results, and refershControls shows the empty text
 * from its count. In the action bar, home finishes, search reopens the search UI, and reload and
 * its separator are hidden.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class GuideInfoSearchActivity extends Activity {

	private static final String TAG = "GuideInfoSearchActivity";
	
	private ListView mListView = null;
	private TextView mEmptyTextView = null;
	private GuideInfoSearchAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GuideInfoSearchActivity.this.finish();

			}
		});

		ImageButton btnSearch = (ImageButton) findViewById(R.id.ActionBar_Search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();

			}
		});

		CharSequence title = getTitle();
		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(title);
		
		ImageButton btnRefersh = (ImageButton) findViewById(R.id.ActionBar_Reload);
		btnRefersh.setVisibility(View.GONE);

		View sep = findViewById(R.id.ActionBar_Right_Separator);
		sep.setVisibility(View.GONE);
		
		Intent queryIntent = getIntent();
		String query = getQueryString(queryIntent);
		// The query runs synchronously here, before the list is bound, so the empty text can be
		// set from the first result count.
		mAdapter = new GuideInfoSearchAdapter(this, R.layout.list_item_streamslist_thumbs);
		mAdapter.setQuery(query);
		mAdapter.listQueryResult();
		
		mEmptyTextView = (TextView) findViewById(R.id.listview_empty);
		refershControls();
		
        mListView = (ListView) findViewById(R.id.search_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
	}

	private void refershControls() {
		// Empty text appears only when the query returned no rows.
		if (mAdapter.getCount() > 0) {
			mEmptyTextView.setVisibility(View.GONE);
		} else {
			mEmptyTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Order matters: set the query, reload the results, notify so the list redraws, then
		// update the empty text from the new count.
		mAdapter.setQuery(getQueryString(intent));
		mAdapter.listQueryResult();
		mAdapter.notifyDataSetChanged();
		refershControls();
		
		super.onNewIntent(intent);
	}

	private String getQueryString(Intent intent) {
		// Null when the intent carries no query; passed on as is.
		String queryString = intent.getStringExtra(SearchManager.QUERY);
		Log.d(TAG, "Create Intent query:" + queryString);
		return queryString;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
