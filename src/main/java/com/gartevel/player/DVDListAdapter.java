/*
 * Adapter for the DVD folder list: each row shows a folder's name, its thumbnail or a default
 * bitmap, and where playback would resume. It inserts a Rename action into the quick-action bar
 * built by the base class. That action opens a NewRenameDialog for the long-pressed item. A
 * positive answer writes the new name to that item, marks it dirty, saves through the data
 * provider and redraws the list. The name listener rejects any name already used in the list.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DVDListAdapter extends ListAdapterBase {
    /**
     * Only the positive button acts. mLongClickItemPosition must still point at the row the dialog
     * was opened for, because the item is looked up again here.
     */
    private DialogInterface.OnClickListener mRenameDlgButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String s = ((NewRenameDialog)dialog).getNewName();
                MediaItem item = getItem(mLongClickItemPosition);
                item.setName(s);
                item.setDirty(true);
                item.setSaveAll(false);
                mDataProvider.save();
                notifyDataSetChanged();
            }
        }
    };
    private NameChangedListener mNameChangedListener = new NameChangedListener() {

        @Override
        public boolean isValidateName(String s) {
            // The match ignores case and includes the item's own current name, so "movies" is
            // rejected when "Movies" exists, and so is leaving the name unchanged.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getName().equalsIgnoreCase(s)) {
                    return false;
                }
            }
            return true;
        }
    };
    /**
     * Passed to the QuickAction when it is created and matched again in onQuickActionClicked.
     */
    private static final int ACTION_RENAME_DVD_FOLDER               = 264;

    public DVDListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mTextEmptyListView = context.getString(R.string.text_no_dvd_folder);
        mTextLoading = context.getString(R.string.text_loading);
        mDeleteMsg = context.getString(R.string.msg_delete_dvd);
        mDataType = DataProviderBase.DATA_TYPE_DVD_FOLDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.list_item_dvdlist_thumbs, parent, false);
        }
        
        MediaItem item = getItem(position);
        
        TextView tvTitle = (TextView) view.findViewById(R.id.dvd_name);
        tvTitle.setText(item.getName());
        
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.dvd_thumbnail);
        Bitmap thumb = item.getThumbnail();
        // Rows whose item has no thumbnail show the shared default bitmap.
        if (thumb != null) {
        	ivThumbnail.setImageBitmap(thumb);
        } else {
            ivThumbnail.setImageBitmap(mBitmapFileDefault);
        }

        String playStates = "";
        TextView tv = (TextView) view.findViewById(R.id.dvd_last_position);
        int lastTitle = item.getLastTitle();
        int lastChapter = item.getLastChapter();
        // Resume text appears only when lastTitle > 0 and lastChapter >= 0. The chapter is stored
        // zero-based and shown plus one, so title 2 with chapter 0 reads as title 2 / chapter 1 @
        // the saved time.
        if (lastTitle > 0 && lastChapter >= 0) {
            playStates = mContext.getString(R.string.resume_at) +
                        mContext.getString(R.string.text_dvd_title) + lastTitle + "/" +
                        mContext.getString(R.string.text_dvd_chapter) + (lastChapter + 1) + "@" +
                        Utils.getTimeString(mContext, item.getPosition());
        } else {
            playStates = mContext.getString(R.string.play_from_beginning);
        }
        tv.setText(playStates);

        return view;
    }

    @Override
    protected void onRefresh() {
        mDataProvider.list(true);
    }
    
    @Override
    protected void prepareQuickActionBar() {
        // Checked before the super call, which may create the bar, so Rename is inserted only the
        // first time and repeated calls add no duplicate.
        boolean needInsert = (mQuickActionBar == null);
        super.prepareQuickActionBar();
        // Add Rename action
        if (needInsert) {
            // Inserted at index 1, that is, second in the bar.
            mQuickActionBar.insertQuickAction(new QuickAction(mContext, R.drawable.quick_rename, R.string.quick_playlist_rename, ACTION_RENAME_DVD_FOLDER), 1);
        }
    }
    
    @Override
    public void onQuickActionClicked(QuickActionWidget widget, int id) {
        switch(id) {
            case ACTION_RENAME_DVD_FOLDER:
                MediaItem mediaItem = getItem(mLongClickItemPosition);
                NewRenameDialog dlg = new NewRenameDialog(mContext,
                        R.string.rename_dvd_name_title,
                        R.string.dvd_name,
                        mediaItem.getName(),
                        mRenameDlgButtonClickListener,
                        mNameChangedListener);
                dlg.show();
                // Called after show(), once the dialog's buttons exist; OK starts disabled.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                break;
            default:
                super.onQuickActionClicked(widget, id);
                break;
        }
    }
}
