/*
 * Lets the user choose a decoder mode for each media type, using a list backed by the list
 * DecodeModeManager returns. The adapter's items are that list's objects, so tapping a row and
 * picking from a single-choice dialog changes the item's mode on that object directly. The options
 * menu can set every row to one mode at once or reload the default list. onDestroy then asks the
 * manager to save. Each stored mode is used as an index into mDecodeModeName, so it must stay
 * within 0..3 for rows to draw.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomDecodeModeActivity extends Activity {
    private ListView mList = null;
    private DecodeModeListAdapter mAdapter = null;
    /**
     * Filled when the activity object is constructed, before onCreate, so the adapter built in
     * onCreate wraps the same list the manager handed out.
     */
    private ArrayList<DecodeModeManager.MediaTypeDecodeMode> mDecodeModeList = DecodeModeManager.getInstance().getDecodeModeList();
    private String[] mDecodeModeName = null;
    private AlertDialog mDlg = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_decode_mode);
        // The array index is the mode value itself: the dialog stores the chosen index as the
        // item's mode, and getView looks the name up by that mode.
        mDecodeModeName = new String[4];
        mDecodeModeName[0] = getString(R.string.txt_decode_mode_auto);
        mDecodeModeName[1] = getString(R.string.txt_decode_mode_hardware);
        mDecodeModeName[2] = getString(R.string.txt_decode_mode_software);
        mDecodeModeName[3] = getString(R.string.txt_decode_mode_compatible);
        mList = (ListView)findViewById(R.id.media_type_list);
        mAdapter = new DecodeModeListAdapter(CustomDecodeModeActivity.this, R.layout.list_item_custom_decode_mode, mDecodeModeList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mItemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Saving before super.onDestroy means edits made on this screen persist once it closes,
        // with no separate confirm step.
        DecodeModeManager.getInstance().save();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.decode_mode_menu, menu);
        // Appends the same suffix to every menu entry's title; the cast assumes each inflated
        // title is a String.
        for (int i = 0; i < menu.size(); i++) {
            String title = (String)menu.getItem(i).getTitle();
            title += getString(R.string.s_menu_decode_mode_all);
            menu.getItem(i).setTitle(title);
            menu.getItem(i).setTitleCondensed(title);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; any other id falls through to the base class's
        // answer.
        boolean result = true;
        
        switch (item.getItemId()) {
        case R.id.menu_all_soft_decoding:
        case R.id.menu_all_hardware_decoding:
        case R.id.menu_all_auto:
            // Values follow mDecodeModeName's order; the bulk menu never sets compatible.
            int mode = MediaPlayerManager.DECODER_MODE_AUTO;
            if (item.getItemId() == R.id.menu_all_auto) {
                mode = MediaPlayerManager.DECODER_MODE_AUTO;
            } else if (item.getItemId() == R.id.menu_all_hardware_decoding) {
                mode = MediaPlayerManager.DECODER_MODE_HARDWARE;
            } else if (item.getItemId() == R.id.menu_all_soft_decoding) {
                mode = MediaPlayerManager.DECODER_MODE_SOFTWARE;
            }
            // Changes the mode on each adapter item in turn; notifyDataSetChanged then redraws the
            // rows, since the list itself does not notice field changes.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).mode = mode;
            }
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.menu_decode_mode_default:
            // The manager replaces the entries with defaults, and the notify call makes the list
            // show them.
            DecodeModeManager.getInstance().loadDefaultList();
            mAdapter.notifyDataSetChanged();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        // The inner dialog listener only receives the chosen option index, so the tapped row is
        // kept here for it to update.
        private int mCurrentPosition = 0;
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurrentPosition = position;
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomDecodeModeActivity.this);
            builder.setTitle(getString(R.string.title_select_decode_type));
            // Passing the row's current mode as the checked index opens the dialog with that
            // option already selected.
            builder.setSingleChoiceItems(mDecodeModeName, mAdapter.getItem(position).mode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // item is the option index; for example, picking the third option stores 2,
                    // the software mode.
                    mAdapter.getItem(mCurrentPosition).mode = item;
                    mAdapter.notifyDataSetChanged();
                    // A single-choice list does not close the dialog by itself, so the dialog
                    // saved in mDlg is dismissed here once a choice is made.
                    if (mDlg != null) {
                        mDlg.dismiss();
                    }
                }
            });
            mDlg = builder.create();
            mDlg.show();
        }
    };
    
    /**
     * Caches a row's two TextViews on its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvType;
        TextView tvMode;
    }
    
    public class DecodeModeListAdapter extends ArrayAdapter<DecodeModeManager.MediaTypeDecodeMode> {

        public DecodeModeListAdapter(Context context, int textViewResourceId, List<DecodeModeManager.MediaTypeDecodeMode> objects) {
            super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            
            // A row is only inflated when the list has no recycled view to reuse; otherwise the
            // holder is read back from the tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_custom_decode_mode, parent, false);
                
                holder = new ViewHolder();
                holder.tvType = (TextView)view.findViewById(R.id.textViewType);
                holder.tvMode = (TextView)view.findViewById(R.id.textViewMode);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            
            holder.tvType.setText(getItem(position).type);
            // A mode outside 0..3 would throw ArrayIndexOutOfBoundsException here.
            holder.tvMode.setText(mDecodeModeName[getItem(position).mode]);
            
            return view;
        }
    }
}
