/*
 * Adapts the playback history list for display and editing. Each row shows the item's name, its
 * last play date and time, and either a play-from-start or a resume-at label. Removals go through
 * mDataProvider, which updates both the database and the list, followed by notifyDataSetChanged. A
 * single long-clicked item is removed through onClick, and the clear-all menu entry opens a
 * separate ConfirmDialog with its own listener.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryListAdapter extends ListAdapterBase {

    public HistoryListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mTextEmptyListView = context.getString(R.string.text_no_history);
        mTextLoading = context.getString(R.string.text_loading);
        mDeleteMsg = context.getString(R.string.msg_delete_history);
        
        // history data type
        mDataType = DataProviderBase.DATA_TYPE_HISTORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;

        // A recycled row view is reused when one is given; a new one is inflated only when
        // convertView is null.
        if (item == null) {
            LayoutInflater defaultInflater = LayoutInflater.from(mContext);
            item = defaultInflater.inflate(R.layout.list_item_history_list, parent, false);
        }

        MediaItem row = mList.get(position);

        TextView txtName = (TextView) item.findViewById(R.id.history_item_name);
        txtName.setText(row.getName());

        TextView txtLastPlay = (TextView) item.findViewById(R.id.history_last_play_date);
        String lastPlay = DateUtils.formatDateTime(mContext, row.getLastPlayDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        txtLastPlay.setText(lastPlay);

        long position_ = row.getPosition();

        String text = "";
        // A saved position of 0 shows the play-from-beginning text. Any other value is formatted
        // by Utils.getTimeString and appended to the resume label.
        if (position_ == 0) {
            text = mContext.getString(R.string.play_from_beginning);
        } else {
            text = mContext.getString(R.string.resume_at)
                    + Utils.getTimeString(mContext, position_);
        }

        TextView txtPos = (TextView) item.findViewById(R.id.history_last_position);
        txtPos.setText(text);

        return item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_clear_all_history:
            ConfirmDialog clearAllDialog = new ConfirmDialog(
                    mContext, 
                    R.string.app_name,
                    mContext.getString(R.string.msg_remove_all_history),
                    R.string.dialog_button_ok, 
                    mConfirmDlgClickListener);
            clearAllDialog.show();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void deleteList(ArrayList<Integer> listID) {
        // For each ID, the list is scanned again, because each removal shifts the indices of later
        // items. The break removes only the first match, so each listed ID deletes at most one
        // entry.
        for (int i = 0; i < listID.size(); i++) {
            int id = listID.get(i);

            for (int j = 0; j < mList.size(); j++) {
                MediaItem row = mList.get(j);

                if (id == row.getID()) {
                    mDataProvider.remove(j);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     *      int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The exact-class test means only the positive button of a plain ConfirmDialog deletes the
        // long-clicked item; every other dialog or button is passed to the base class.
        if (dialog.getClass() == ConfirmDialog.class && which == DialogInterface.BUTTON_POSITIVE) {
            mDataProvider.remove(mLongClickItemPosition);
            notifyDataSetChanged();

            refreshControlStatus();
        } else {
            super.onClick(dialog, which);
        }
    }

    /**
     * The clear-all dialog has its own listener, so its OK button wipes all history and is never
     * confused with the single-item delete handled in onClick.
     */
    private DialogInterface.OnClickListener mConfirmDlgClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mDataProvider.removeAll();
                notifyDataSetChanged();
                refreshControlStatus();
            }
        }
    };

    public void resortList() {
        // Nothing happens while no list is loaded; otherwise the list is sorted in place and the
        // view is refreshed.
        if (mList != null) {
            mList.sortByLastPlayTime();
            notifyDataSetChanged();
        }
    }

}
