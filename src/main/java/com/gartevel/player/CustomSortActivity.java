/*
 * Lets the user reorder SortItems, which arrive in the launching intent's extras as bundle "sort",
 * key "list", by dragging rows in a TouchListView. The adapter wraps arrayList itself, so each
 * drop reorders that list directly. OK returns the items' ids in their new order under "sort_list"
 * with RESULT_OK. Cancel and Home finish without setting a result. Refresh restores the starting
 * order from a copy taken on creation.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSortActivity extends Activity implements TouchListView.RemoveListener, TouchListView.DropListener {
    private ArrayList<SortItem> arrayList = null;
    /**
     * A shallow clone: it holds the same SortItem objects in a separate list, so reordering
     * arrayList leaves this order untouched.
     */
    private ArrayList<SortItem> origList = null;
    private IconicAdapter mAdapter = null;
    private TouchListView mListView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.custom_sort_dialog);
        // Requires the intent to carry extras containing the "sort" bundle; without them this line
        // throws.
        Bundle b = getIntent().getExtras().getBundle("sort");
        arrayList = b.getParcelableArrayList("list");
        origList = (ArrayList<SortItem>) arrayList.clone();
        
        ImageButton btnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
        btnHome.setImageResource(R.drawable.ic_title_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton btnSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
        btnSearch.setVisibility(View.GONE);
        
        View rightSep = (View)findViewById(R.id.ActionBar_Right_Separator);
        rightSep.setVisibility(View.GONE);
        
        CharSequence title = getTitle();
        TextView tvTitle = (TextView)findViewById(R.id.ActionBar_Title);
        tvTitle.setText(title);
        
        
        mAdapter = new IconicAdapter();
        mListView = (TouchListView)findViewById(R.id.custom_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setDropListener(this);
        
        Button btnCancel = (Button)findViewById(R.id.sort_cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Button btnOK = (Button)findViewById(R.id.sort_ok_button);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                Bundle b = new Bundle();

                // Ids follow the current list order; for example, items with ids 5, 2, 9 dragged
                // into the order 9, 5, 2 return [9, 5, 2].
                ArrayList<Integer> sortList = new ArrayList<Integer>();
                for (SortItem item : arrayList) {
                    sortList.add(item.id);
                }
                
                b.putIntegerArrayList("sort_list", sortList);
                result.putExtras(b);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        
        ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() empties arrayList itself because it backs the adapter, so arrayList is
                // then replaced with a fresh clone and a new adapter is built on it.
                mAdapter.clear();
                // Cloning again keeps origList unchanged, so a later refresh can restore the
                // starting order again.
                arrayList = (ArrayList<SortItem>) origList.clone();
                mAdapter = new IconicAdapter();
                mListView.setAdapter(mAdapter);
            }
        });
        
    }
    
    @Override
    public void remove(int which) {
        mAdapter.remove(mAdapter.getItem(which));
    }

    @Override
    public void drop(int from, int to) {
        // to is an index counted after the removal; for example, [A, B, C] with from 0 and to 2
        // becomes [B, C] and then [B, C, A].
        SortItem item = mAdapter.getItem(from);
        mAdapter.remove(item);
        mAdapter.insert(item, to);
    }
    
    class IconicAdapter extends ArrayAdapter<SortItem> {
        IconicAdapter() {
            // Reads the arrayList field when the adapter is constructed, which is why refresh
            // reassigns the field before creating a new adapter.
            super(CustomSortActivity.this, R.layout.list_item_custom_sort, arrayList);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.list_item_custom_sort, parent, false);
            }
            
            TextView label = (TextView)row.findViewById(R.id.label);
            // Reads from arrayList directly; this matches getItem only while arrayList is the list
            // backing this adapter.
            label.setText((CharSequence)arrayList.get(position).name);
            
            return row;
        }
    }
}
