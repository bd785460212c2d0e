/*
 * Shows a checkable list of items passed in by the calling activity and returns the ids of the
 * checked ones. mSelectedList holds the checked state by list position, starting all false. Item
 * clicks toggle it, the reload button clears it, and the adapter reads it when drawing rows. The
 * OK button label shows the current count through refreshDeleteCount, and pressing OK sets
 * RESULT_OK with the ids under "deleted_list". Home and cancel just finish without setting a
 * result.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteItemActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private ArrayList<SortItem> mItemList = null;
	/**
	 * Keys are list positions 0 to size-1, one per item; getSelectedCount and the OK handler rely
	 * on that contiguous range.
	 */
	private HashMap<Integer, Boolean> mSelectedList = null;
	private ListView mListView = null;
	private DeleteItemAdapter mAdapter = null;
	private Button mOKButton = null;
	
	
	
	/**
	 * Caches a row's child views in its tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public CheckBox cb;
		public TextView name;
	}
	
	public class DeleteItemAdapter extends ArrayAdapter<SortItem> {

		public DeleteItemAdapter() {
			super(DeleteItemActivity.this, R.layout.list_item_delete_item, mItemList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.list_item_delete_item, parent, false);
				holder = new ViewHolder ();

				holder.cb = (CheckBox) view.findViewById(R.id.delete_item_check_box);
				holder.name = (TextView) view.findViewById(R.id.delete_item_name);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(getItem(position).name);
			// The checked state comes from mSelectedList rather than from the recycled view, so a
			// reused row shows the right box for its position.
			holder.cb.setChecked(mSelectedList.get(position));
			return view;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_item);
		// get the passed data
		mItemList = getIntent().getExtras().getBundle("delete").getParcelableArrayList("list");
		
		mSelectedList = new HashMap<Integer, Boolean>();
		for (int i=0; i<mItemList.size(); ++i) {
			mSelectedList.put(i, false);
		}
		
		ImageButton btnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
		btnSearch.setVisibility(View.GONE);

		View rightSep = findViewById(R.id.ActionBar_Right_Separator);
		rightSep.setVisibility(View.GONE);

		// Set up the title view
		CharSequence title = getTitle();

		TextView tvTitle = (TextView)findViewById(R.id.ActionBar_Title);
		tvTitle.setText(title);
		
		mAdapter = new DeleteItemAdapter();
		mListView = (ListView) findViewById(R.id.delete_item_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		// set cancel button listener
		Button btnCancel = (Button) findViewById(R.id.delete_item_cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// set OK button listener
		mOKButton = (Button) findViewById(R.id.delete_item_ok_button);
		// Must run after mOKButton is assigned, since it sets that button's text.
		refreshDeleteCount();
		
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// return the result to the calling activity
				Intent result = new Intent();
				Bundle b = new Bundle();
				ArrayList<Integer> sortList = new ArrayList<Integer>();
				int count = mItemList.size();
				for (int i=0; i<count; ++i) {
					// Walks positions in order, so ids come back in list order; e.g. checking
					// positions 0 and 2 returns the ids of those two items only.
					if (mSelectedList.get(i)) {
						sortList.add(mItemList.get(i).id);
					}
				}
				b.putIntegerArrayList("deleted_list", sortList);
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		// reload button clears the selection
		ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
	    btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = mSelectedList.size();
				// Resets every position but keeps the keys, then redraws the rows so their boxes
				// clear.
				for (int i=0; i<count; ++i) {
					mSelectedList.put(i, false);
				}
				refreshDeleteCount();
				mAdapter.notifyDataSetChanged();
			}
	    });
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag set in getView gives the clicked row's checkbox; toggling it updates the row
		// without redrawing the list, and the new state is then stored for that position.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.cb.toggle();
		mSelectedList.put(position, holder.cb.isChecked());
		refreshDeleteCount();
	}

	private int getSelectedCount() {
		int count = 0;
		for (int i=0; i<mSelectedList.size(); ++i) {
			if (mSelectedList.get(i)) {
				++count;
			}
		}
		return count;
	}

	private void refreshDeleteCount() {
		String fmt = getString(R.string.button_delete);
		// The button_delete string is used as a format with the selected count as its only
		// argument, e.g. a count of 3 fills its placeholder with 3.
		String deleteCount = String.format(fmt, getSelectedCount());
		mOKButton.setText(deleteCount);
	}
	
}
