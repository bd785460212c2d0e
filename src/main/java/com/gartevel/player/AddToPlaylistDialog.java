/*
 * Offers a list of existing playlists by name plus a button for creating a new one. Both the
 * button and list clicks go to listeners supplied by the caller, so this dialog only displays
 * choices. List positions follow the order returned by getPlaylistArray(false), which lets the
 * caller map a clicked position back to a playlist.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class AddToPlaylistDialog extends AlertDialog {

	private Button mBtnNewPlaylist = null;
	private ListView mPlaylistView = null;

	private PlaylistAdapter_ mAdpater = null;
	
	protected AddToPlaylistDialog(Context context, View.OnClickListener listener, AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.add_to_playlist, null);
		setTitle(R.string.add_to_playlist_title);
		
		mBtnNewPlaylist = (Button)view.findViewById(R.id.new_playlist);
		mBtnNewPlaylist.setOnClickListener(listener);
		
		mPlaylistView = (ListView)view.findViewById(R.id.playlist_list_view);
		mAdpater = new PlaylistAdapter_(context, R.layout.list_item_simple);
		mPlaylistView.setAdapter(mAdpater);
		mPlaylistView.setOnItemClickListener(onItemClickListener);
		
		setView(view);
	}
	
	/**
	 * Holds only names, copied once at construction; playlists added later don't appear unless a
	 * new adapter is made.
	 */
	public class PlaylistAdapter_ extends ArrayAdapter<String>{
		
		public PlaylistAdapter_(Context context, int resource) {
			super(context, resource);
	
			PlaylistArray plArray = DataProviderManager.getInstance().getPlaylistArray(false);
			for (Playlist pl : plArray){
				this.add(pl.getName());
			}		
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
						
			if (convertView == null){
				// Rows are reused when possible; only the single text view is refreshed per
				// position.
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple, parent, false);
			}else{
				view = convertView;
			}
			
			String name = getItem(position);
			final TextView tvName = (TextView)view.findViewById(R.id.textView);
			tvName.setText(name);
			
			return view;
		}

	}
	
}
