/*
 * Base for list screens: subclasses set mLayoutID and mListViewID before calling super.onCreate,
 * then assign mAdapter and call onCreated. After that, the adapter handles item clicks, long
 * clicks, menu items, configuration changes, and sort or delete results.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListActivityBase extends Activity {
	protected ListView mListView;
	protected ListAdapterBase mAdapter;
	protected int mLayoutID = 0;
	protected int mListViewID = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With mLayoutID left 0, no layout is set and the title bar setup is skipped. Otherwise
		// the layout must contain ActionBar_Home and ActionBar_Title, or these calls throw.
		if ( mLayoutID != 0 ) {
			setContentView(mLayoutID);

			final ImageButton btnHome = (ImageButton)this.findViewById(R.id.ActionBar_Home);
			btnHome.setImageResource(R.drawable.ic_title_home);
			btnHome.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					onHome();
				}
			});
	
			final CharSequence title = getTitle();
	
			final TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
			tvTitle.setText(title);
		}

		// mListView is null when the id is 0 or absent from the layout; onCreated then throws.
		mListView = (ListView) this.findViewById(mListViewID);
		if ( mListView != null ) {
			mListView.setFastScrollEnabled(true);
		}
	}
	
	protected void onCreated() {
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemLongClickListener(mAdapter);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter gets first chance at each menu item; only unhandled items reach the default
		// handling.
		boolean bOK = mAdapter.onOptionsItemSelected(item);
		if ( bOK == false )
			bOK = super.onOptionsItemSelected(item);
		return bOK;
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {
		mAdapter.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// On RESULT_OK the returned extras carry "sort_list" ids in their new order or
		// "deleted_list" ids to remove. Other results only reach the superclass.
		if ( requestCode == ListAdapterBase.REQUEST_CODE_CUSTOM_SORT && resultCode == RESULT_OK ) {
			final Bundle b = intent.getExtras();
			final ArrayList<Integer> list = b.getIntegerArrayList("sort_list");
			mAdapter.sortWithIdList(list);
		} else if ( requestCode == ListAdapterBase.REQUEST_CODE_DELETE_ITEM && resultCode == RESULT_OK ) {
			final Bundle b = intent.getExtras();
			final ArrayList<Integer> deletedList = b.getIntegerArrayList("deleted_list");
			mAdapter.deleteList(deletedList);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Subclasses can override this; by default the title bar home button just closes this screen.
	 */
	protected void onHome() {
		finish();
	}
}
