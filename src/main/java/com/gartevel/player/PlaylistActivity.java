/*
 * Sets up the action bar, then builds a PlaylistAdapter that loads the playlists and also handles
 * the list's clicks, long clicks and extra menu items. New playlists come from a NewRenameDialog,
 * whose buttons call back into onClick here. Deletions come back from the delete screen through
 * onActivityResult.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The playlists screen: hosts a PlaylistAdapter over the provider's playlists.
 */
public class PlaylistActivity extends Activity implements DialogInterface.OnClickListener {
	private PlaylistAdapter mAdapter = null;
	private NewRenameDialog mNewPlaylistDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);

		final ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The home button closes this screen.
				finish();
			}
		});
		final TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(getTitle());

		// The layout id is the row layout used for each playlist.
		mAdapter = new PlaylistAdapter(this, R.layout.list_item_playlist_list);
		// getPlaylist looks up the empty text and the list, so it comes after setContentView.
		mAdapter.getPlaylist();
		ListView listView = (ListView) findViewById(R.id.playlist_list_view);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mAdapter);
		listView.setOnItemLongClickListener(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Item counts and durations change on the playlist item screen.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playlist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_playlist_add:
			// The adapter proposes the default name, and this activity receives the dialog's
			// button clicks.
			mNewPlaylistDlg = new NewRenameDialog(this, R.string.new_playlist_dialog_title,
					R.string.playlist_name, mAdapter.getNewPlaylistName(), this, mAdapter);
			mNewPlaylistDlg.show();
			return true;
		case R.id.menu_options:
			startActivity(new Intent(this, PlayerPreferences.class));
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		default:
			// Items not handled here go to the adapter first, then to the base class.
			return mAdapter.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The name is read from the dialog stored when the menu item opened it.
			mAdapter.addNewPlaylist(mNewPlaylistDlg.getNewName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed delete request is acted on; the ids of the removed playlists arrive
		// under "deleted_list".
		if (requestCode == PlaylistAdapter.REQUEST_CODE_DELETE_ITEM && resultCode == RESULT_OK) {
			mAdapter.deletePlaylist(data.getExtras().getIntegerArrayList("deleted_list"));
		}
		// The base class is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
