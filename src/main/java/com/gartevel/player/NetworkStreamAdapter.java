/*
 * Shows the flat list of network streams and drives adding, renaming, deleting and category
 * filtering on top of ListAdapterBase, which supplies mList, mDataProvider and the quick action
 * bar. Each row shows the name, a thumbnail or default TV bitmap, and either the current guide
 * programme for fixed items with a guide entry or the stream URL. Adds and edits go through
 * AddStreamUrlDialog: the result changes a MediaItem in mList, then mDataProvider.save and
 * notifyDataSetChanged push it to storage and to the list. Fixed items can be neither renamed nor
 * deleted. Construction also purges old guide data at most once per calendar week.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class NetworkStreamAdapter extends ListAdapterBase {
    /**
     * Id of the rename quick action, inserted or removed per long-pressed item in
     * prepareQuickActionBar.
     */
    private static final int ACTION_RENAME_STREAM = 0x110;
    /**
     * Kept in a field so the single-choice click handler can close the dialog after a pick.
     */
    private AlertDialog         mSelectCategoryDlg   = null;
    private CategoryListBase mCategoryList = null;
    private Bitmap mBitmapTVDefault = null;
    /**
     * Compared by identity in onClick to tell the add dialog apart from dialogs the base class
     * handles.
     */
    private AddStreamUrlDialog mAddUrlDlg;
    
    public NetworkStreamAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mBitmapTVDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tv);
        mTextEmptyListView = context.getString(R.string.text_no_network_stream);
        mTextLoading = context.getString(R.string.text_loading);
        mDeleteMsg = context.getString(R.string.msg_delete_stream);
        mDataType = 1;
        // Dereferences mDataProvider, so this call has to stay after super() and after anything
        // that sets that field.
        deleteOldGuideData();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        // No holder is used: every bind looks the child views up again, whether the row is
        // recycled or new.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            view = vi.inflate(R.layout.list_item_streamslist_thumbs, parent, false);
        }
        
        MediaItem item = mList.get(position);
        
        TextView tvTitle = (TextView)view.findViewById(R.id.stream_name);
        tvTitle.setText(item.getName());
        
        ImageButton bnGuideInfo = (ImageButton)view.findViewById(R.id.button_guide_info);
        TextView tvUrl = (TextView)view.findViewById(R.id.stream_url);
        // add guide info begin
        if (item.isFixed()) {
            String guideId = item.getGuideId();
            if ((guideId != null) && (guideId.length() > 0)) {
                GuideInfo guide = GuideDataManager.getCurrentGuide(guideId);
                if (guide != null) {
                    tvUrl.setVisibility(View.VISIBLE);
                    tvUrl.setText(guide.getProgramName());
                    bnGuideInfo.setVisibility(View.VISIBLE);
                    // A fresh listener is attached on each bind, so a recycled row opens the guide
                    // for its current position.
                    bnGuideInfo.setOnClickListener(new GuideInfoClickListener(position));
                } else {
                    tvUrl.setVisibility(View.GONE);
                    bnGuideInfo.setVisibility(View.GONE);
                }
                
            } else {
                tvUrl.setVisibility(View.GONE);
                bnGuideInfo.setVisibility(View.GONE);
            }
        } else {
            // Non-fixed streams never show the info button; the second line shows their URL.
            bnGuideInfo.setVisibility(View.GONE);
            tvUrl.setVisibility(View.VISIBLE);
            tvUrl.setText(item.getPath());
        }
        // add guide info end
        
        ImageView ivThumbnail = (ImageView)view.findViewById(R.id.stream_thumbnail);
        
        Bitmap thumbnail = item.getThumbnail();
        if (thumbnail != null) {
            ivThumbnail.setImageBitmap(thumbnail);
        }
        else {
            ivThumbnail.setImageBitmap(mBitmapTVDefault);
        }
        
        return view;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bDone = true;
        
        // When the base class refuses the action, the menu event is still reported as handled, so
        // nothing else processes it.
        if (!isCanExecute(item.getItemId())) {
            bDone = true;
        }
        else if (item.getItemId() == R.id.menu_stream_add) {
        	// Finds the highest numeric suffix among names that start with the default name, then
        	// proposes the next one. With names prefix+2 and prefix+7, maxIndex becomes 7 and the
        	// new name is prefix+8. A name that is exactly the prefix or has a non-numeric suffix
        	// throws in parseInt, is logged and skipped. With no matches the result is prefix+1.
        	int count = mList.size();
        	int maxIndex = 0;
        	for (int ix = 0; ix < count; ++ix) {
        	    String defaultName = mContext.getString(R.string.stream_name_default);
        		String name = mList.get(ix).getName();
        		int pos = name.indexOf(defaultName);
        		// indexOf returning 0 means the default name is a prefix; a match further inside
        		// the name does not count.
        		if (pos == 0) {
        		    String index = name.substring(defaultName.length());
        		    try {
    		            int value = Integer.parseInt(index);
    		            if (value > maxIndex) {
    		                maxIndex = value;
    		            }
    		        } catch(Exception e) {
    		            e.printStackTrace();
    		        }
        		}
        	}
        	maxIndex = maxIndex + 1;
        	String newName = mContext.getString(R.string.stream_name_default) + maxIndex;
            mAddUrlDlg = new AddStreamUrlDialog(mContext, this, R.string.add_stream_url_title, newName, null);
            mAddUrlDlg.show();
            // getButton returns null until the dialog has been shown, so disabling OK has to
            // follow show().
            mAddUrlDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        else if (item.getItemId() == R.id.menu_tv_guide) {
            // Opens the guide screen at channel index 0.
            startGuideInfoActivity(0);
            
        }
        else {
            bDone = super.onOptionsItemSelected(item);
        }
        
        return bDone;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the add dialog creates an item; its cancel does nothing, and
        // any other dialog goes to the base class.
        if (dialog == mAddUrlDlg) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                    String name = mAddUrlDlg.getName();
                    String url = mAddUrlDlg.getUrl();
                    
                    MediaItem item = new MediaItem();
                    // New streams are saved with saveAll true, while renames in
                    // mModifyClickListener use false. The item is added to mList before save() and
                    // notifyDataSetChanged run.
                    item.setDirty(true);
                    item.setSaveAll(true);
                    item.setMediaType(MediaItem.MEDIA_TYPE_STREAM);
                    item.setName(name);
                    item.setPath(url);
                    mList.add(item);
                    mDataProvider.save();
                    notifyDataSetChanged();
                    // Updates the title icon and the base controls after the list has grown.
                    refreshControlStatus();
            }
        }
        else {
            super.onClick(dialog, which);
        }
    }
    
    protected void prepareQuickActionBar() {
        super.prepareQuickActionBar();
        // The bar is kept across long presses, so the rename action is removed for fixed items and
        // inserted at slot 1 only if absent, which keeps it from being added twice.
        if (getItem(mLongClickItemPosition).isFixed()) {
            mQuickActionBar.deleteQuickAction(ACTION_RENAME_STREAM);
        }
        else if (!mQuickActionBar.isQuickActionExisting(ACTION_RENAME_STREAM)) {
            QuickAction quickAction = new QuickAction(mContext, 
                                 R.drawable.quick_rename, 
                                 R.string.quick_modify_network_stream, ACTION_RENAME_STREAM);
            mQuickActionBar.insertQuickAction(quickAction, 1);
        }
    }
    
    public void onQuickActionClicked(QuickActionWidget widget, int actionId) {
        switch(actionId) {
        case ACTION_RENAME_STREAM:
            MediaItem item = getItem(mLongClickItemPosition);
            // Prefilled with the current name and path; mModifyClickListener applies the result to
            // the long-pressed item.
            AddStreamUrlDialog dlg = new AddStreamUrlDialog(mContext, mModifyClickListener, R.string.rename_network_stream_title, item.getName(), item.getPath());
            dlg.show();
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        default:
            super.onQuickActionClicked(widget, actionId);
            break;
        }
    }
    
    protected void onRefresh() {
    	// Reloads from the provider before letting the base class redraw.
    	mDataProvider.list(true);
        super.onRefresh();
    }
    
    protected void refreshControlStatus() {
        // More than one category shows the TV icon when filtering by CATEGORY_ALL and the category
        // icon otherwise; one or no category shows the home icon. For example, a catCount of 3
        // with a specific category selected gives ic_title_tv_cate.
        int catCount = StreamCategoryList.getInstance().getCount();
        if (catCount > 1) {
            if (mDataProvider.getCategory() == CategoryListBase.CATEGORY_ALL) {
                mBtnHome.setImageResource(R.drawable.ic_title_tv);
            } else {
            mBtnHome.setImageResource(R.drawable.ic_title_tv_cate);
            }
        } else {
            mBtnHome.setImageResource(R.drawable.ic_title_home);
        }
        
        super.refreshControlStatus();
    }
    
    public void selectCategory(CategoryListBase catList) {
    	// Stored in a field so the anonymous click handler can map the chosen row back to a
    	// category id.
    	mCategoryList = catList;
        
        String[] categories = new String[catList.getCount()];
        for(int i = 0; i < catList.getCount(); i++) {
        	categories[i] = catList.getItemByIndex(i).getName();
        }
            
        // The provider's current category value is used directly as the preselected row index.
        int current = mDataProvider.getCategory();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_select_category);
        builder.setSingleChoiceItems(categories, current, new  DialogInterface.OnClickListener(){
    
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // Switching the category replaces mList with the provider's list for that
                  // category before the list is redrawn.
                  mDataProvider.setCategory(mCategoryList.getItemByIndex(which).getId());
                  mList = mDataProvider.getList();
                  refreshControlStatus();
                  notifyDataSetChanged();
                  mSelectCategoryDlg.dismiss();
              }
        });
        mSelectCategoryDlg = builder.create();
        mSelectCategoryDlg.show();
    }
    
    protected boolean isDeleteable(MediaItem item) {
        // Fixed items are never offered for deletion; only non-fixed streams can be removed.
        return !item.isFixed();
    }
    
    class GuideInfoClickListener implements View.OnClickListener{
        int mPosition = 0;
        
        GuideInfoClickListener(int position) {
            mPosition = position;
        }
        @Override
        public void onClick(View view) {
            // Acts only when the clicked view is the guide info button; any other id is ignored.
            switch (view.getId()) {
            
            case R.id.button_guide_info:
                startGuideInfoActivity(mPosition);
                break;
            }
        }
        
    }
    
    /**
     * First run only records the time. Later runs delete old guide data through mDataProvider when
     * the stored stamp falls in another year or week of year, then move the stamp to now.
     */
    private void deleteOldGuideData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        long lastGuideDeleteDate = 0;

        lastGuideDeleteDate = prefs.getLong("key_last_guide_delete_date", 0);
        if (lastGuideDeleteDate > 0) {
            Time lastUpdateDate = new Time();
            lastUpdateDate.set(lastGuideDeleteDate);

            Time today = new Time();
            today.set(System.currentTimeMillis());

            if (!isSameWeekDay(today, lastUpdateDate)) {
                mDataProvider.deleteOldGuideDate();
                setLastGuideDeleteDate(prefs);
            }

        } else {
            setLastGuideDeleteDate(prefs);
        }
    }

    /**
     * Equal only when both year and week of year match; any difference in year returns false.
     */
    private boolean isSameWeekDay(Time t1, Time t2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTimeInMillis(t1.toMillis(false));
        cal2.setTimeInMillis(t2.toMillis(false));

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else {
            return false;
        }
    }
    private void setLastGuideDeleteDate(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_last_guide_delete_date", System.currentTimeMillis());
        editor.commit();
    }
    
    /**
     * The channel index goes as channelIndex inside a Bundle nested under currentChannel.
     */
    private void startGuideInfoActivity(int position) {
        Intent intent = new Intent(getContext(),GuideInfoActivity.class);
        Bundle b = new Bundle();
        b.putInt("channelIndex", position);
        intent.putExtra("currentChannel", b);
        getContext().startActivity(intent);
    }
    
    private DialogInterface.OnClickListener mModifyClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
                            int whichButton) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                AddStreamUrlDialog dlg = (AddStreamUrlDialog)dialog;
                // Reads mLongClickItemPosition when OK is pressed, so it edits whichever item that
                // field names at that moment. saveAll is false here, unlike new streams.
                MediaItem item = getItem(mLongClickItemPosition);
                item.setName(dlg.getName());
                item.setPath(dlg.getUrl());
                item.setDirty(true);
                item.setSaveAll(false);
                mDataProvider.save();
                notifyDataSetChanged();
            }
        }
   };
}
