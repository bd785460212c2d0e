/*
 * Binds a two-level list of stream groups and their channels to expandable list rows, and opens a
 * guide screen for a channel. Group names and per-group media lists are held as parallel lists:
 * index i of groups labels the list at index i of children, and every getter reads both by the
 * same position. Each child row shows a thumbnail or a default TV bitmap and the name. Its second
 * line shows the current programme from GuideDataManager for fixed items that have a guide entry,
 * and the item's path for all other items. Constructing the adapter also purges old guide data at
 * most once per calendar week, tracked by a timestamp in default shared preferences.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class MyNetworkStreamAdapter extends BaseExpandableListAdapter {

    /**
     * Must be an Activity because rows are inflated from it and GuideInfoActivity is started on it
     * directly.
     */
    private Activity mContext = null;

    private ArrayList<String> groups = null;

    private ArrayList<MediaItemList> children = null;
    
    /**
     * Decoded once in the constructor and shown for any child whose item has no thumbnail.
     */
    private Bitmap mBitmapTVDefault;

    public MyNetworkStreamAdapter(Activity context,ArrayList<String> groups,ArrayList<MediaItemList> children){

        this.mContext = context;

        this.groups = groups;

        this.children = children;
        
        mBitmapTVDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tv);
        // Runs on every construction; the stored timestamp keeps the actual delete to at most once
        // per calendar week.
        deleteOldGuideData();
    }
    public Object getChild(int groupPosition, int childPosition) {

        return children.get(groupPosition).get(childPosition);

    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;

    }

    public View getChildView(final int groupPosition, 
            final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ChildrenHolder  childrenHolder;
        // Rows are recycled by the list, so a holder is built only on a fresh inflate; a recycled
        // view gets its holder back from the plain tag.
        if(convertView ==null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.child_item, null);
            childrenHolder  = new ChildrenHolder();
            
            childrenHolder.iv_channal_icon = (ImageView)convertView.findViewById(R.id.iv_channel_icon);
            childrenHolder.tv_channal_name = (TextView)convertView.findViewById(R.id.tv_channel_name);
            childrenHolder.tv_channal_playing = (TextView)convertView.findViewById(R.id.tv_channal_playing);
            childrenHolder.ib_guide_info = (ImageButton)convertView.findViewById(R.id.ib_guide_info);
            
            convertView.setTag(childrenHolder);
            // These position tags are written only at inflate time, so a recycled view keeps the
            // positions it was first built for.
            convertView.setTag(R.id.groups, groupPosition);
            convertView.setTag(R.id.child, childPosition);
        }else{
            childrenHolder  = (ChildrenHolder) convertView.getTag();
        }
        
        Bitmap thumbnail = children.get(groupPosition).get(childPosition).getThumbnail();
        
        childrenHolder.iv_channal_icon.setImageBitmap(thumbnail != null ? thumbnail : mBitmapTVDefault);
        childrenHolder.tv_channal_name.setText(children.get(groupPosition).get(childPosition).getName());
        // add guide info begin
        if (children.get(groupPosition).get(childPosition).isFixed()) {
            // Guide lookup applies only to fixed items; a null or empty guide id, or no current
            // guide entry, hides both the programme text and the info button.
            String guideId = children.get(groupPosition).get(childPosition).getGuideId();
            Log.d("stream_list", groupPosition + " " + childPosition + " "  + guideId);
            if ((guideId != null) && (guideId.length() > 0)) {
                GuideInfo guide = GuideDataManager.getCurrentGuide(guideId);
                if (guide != null) {
                    childrenHolder.tv_channal_playing.setVisibility(View.VISIBLE);
                    childrenHolder.tv_channal_playing.setText(guide.getProgramName());
                    childrenHolder.ib_guide_info.setVisibility(View.VISIBLE);
                    // A new listener is attached on each bind and carries only the child index,
                    // which becomes channelIndex for the guide screen.
                    childrenHolder.ib_guide_info.setOnClickListener(new GuideInfoClickListener(childPosition));
                } else {
                    childrenHolder.tv_channal_playing.setVisibility(View.GONE);
                    childrenHolder.ib_guide_info.setVisibility(View.GONE);
                }
                
            } else {
                childrenHolder.tv_channal_playing.setVisibility(View.GONE);
                childrenHolder.ib_guide_info.setVisibility(View.GONE);
            }
        } else {
            // Non-fixed items never get the info button; their second line shows the stream path
            // instead.
            childrenHolder.ib_guide_info.setVisibility(View.GONE);
            childrenHolder.tv_channal_playing.setVisibility(View.VISIBLE);
            childrenHolder.tv_channal_playing.setText(children.get(groupPosition).get(childPosition).getPath());
        }
        // add guide info end
        return convertView;

    }

    /**
     * The index is stored as channelIndex inside a Bundle nested under currentChannel, so the
     * receiving activity must read it at that nesting.
     */
    private void startGuideInfoActivity(int position) {
        Intent intent = new Intent(mContext,GuideInfoActivity.class);
        Bundle b = new Bundle();
        b.putInt("channelIndex", position);
        intent.putExtra("currentChannel", b);
        mContext.startActivity(intent);
    }
    public int getChildrenCount(int groupPosition) {

        // Indexes children by group position, so children needs at least as many entries as groups
        // or this throws.
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {

        return groups.get(groupPosition);
    }

    public int getGroupCount() {

        return groups.size();
    }

    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        
        GroupHolder  groupHolder ;
        
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.group_item, null);
            groupHolder = new GroupHolder();
            
            groupHolder.tv_groups_text = (TextView)convertView.findViewById(R.id.group_view);
            groupHolder.iv_arrow = (ImageView)convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(groupHolder);
            convertView.setTag(R.id.groups, groupPosition);
            convertView.setTag(R.id.child, -1);
        }else{
            groupHolder = (GroupHolder) convertView.getTag();
        }
        
        groupHolder.tv_groups_text.setTextSize(20);
        // Header reads as the group name followed by its child count in parentheses; a group with
        // three channels shows name(3).
        groupHolder.tv_groups_text.setText(groups.get(groupPosition)+"("+children.get(groupPosition).size()+")");
        // Arrow image follows the expanded state on every bind, so a recycled header never keeps a
        // stale arrow.
        groupHolder.iv_arrow.setBackgroundResource(isExpanded?R.drawable.homepage_group_button_expand:R.drawable.homepage_group_button_shrink);
        
        return convertView;
    }
    

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Replaces the list reference only; this call does not notify the list, so the views are not
     * refreshed by it.
     */
    public void setGroups(ArrayList<String> groups){
        this.groups = groups;
    }
    public void setChildren(ArrayList<MediaItemList> children){
        this.children = children;
    }
    
    public ArrayList<String> getGroups(){
        return groups;
    }
    public ArrayList<MediaItemList> getChildren(){
        return children;
    }
    class ChildrenHolder{
        ImageView iv_channal_icon;
        TextView tv_channal_name;
        TextView tv_channal_playing;
        ImageButton ib_guide_info;
    }
    class GroupHolder{
        ImageView iv_arrow;
        TextView tv_groups_text;
    }
    
    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap getLoacalBitmap(String url) { 
        FileInputStream fis;
        Bitmap bitmap = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, so it lands in the
            // catch and null is returned; a file that is not an image makes decodeStream return
            // null.
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片        
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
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
            
            case R.id.ib_guide_info:
                startGuideInfoActivity(mPosition);
                break;
            }
            
        }
        
    }
    /**
     * Example: with a stamp from week 10 and today in week 11 of the same year, old guide data is
     * deleted and the stamp moves to now. On the first run the stored value is 0, so only the
     * stamp is written and nothing is deleted.
     */
    private void deleteOldGuideData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastGuideDeleteDate = 0;

        lastGuideDeleteDate = prefs.getLong("key_last_guide_delete_date", 0);
        if (lastGuideDeleteDate > 0) {
            Time lastUpdateDate = new Time();
            lastUpdateDate.set(lastGuideDeleteDate);

            Time today = new Time();
            today.set(System.currentTimeMillis());

            if (!isSameWeekDay(today, lastUpdateDate)) {
                DataProviderManager.getInstance().deleteOldGuideDate();
                setLastGuideDeleteDate(prefs);
            }

        } else {
            setLastGuideDeleteDate(prefs);
        }
    }
    private void setLastGuideDeleteDate(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_last_guide_delete_date", System.currentTimeMillis());
        // commit writes synchronously, so the new stamp is stored before the constructor returns.
        editor.commit();
    }

    /**
     * Compares calendar year and week of year, not day of week. Dates in different years always
     * count as different, even when Calendar gives both the same week number.
     */
    private boolean isSameWeekDay(Time t1, Time t2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        // Both instants are read through default Calendar instances, whose time zone and locale
        // decide where a week starts.
        cal1.setTimeInMillis(t1.toMillis(false));
        cal2.setTimeInMillis(t2.toMillis(false));

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else {
            return false;
        }
    }
}
