/*
 * Lists the results of one search query through the shared data provider. setQuery stores the
 * text. listQueryResult puts it in the provider, switches the provider to search mode, lists the
 * results and keeps them in mList. Each row shows name, duration and subtitle status, resume
 * point, extension and size, and a thumbnail.
 */
package com.gartevel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for search activity.
 */
public class SearchAdapter extends ListAdapterBase {
    private String mQuery;

    public SearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // These texts replace the base class's empty-list and loading messages.
        mTextEmptyListView = context.getString(R.string.text_no_search_result);
        mTextLoading = context.getString(R.string.text_loading);
    }

    public void setQuery(String query){
        mQuery = query;
    }

    public void listQueryResult(){
        // The query must reach the provider before list() runs the search.
        mDataProvider.setQuery(mQuery);
        mDataProvider.setType(DataProviderBase.DATA_TYPE_SEARCH);
        mDataProvider.list(false);
        mList = mDataProvider.getList();
        refreshControlStatus();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView == null){
            LayoutInflater i = LayoutInflater.from(mContext);
            view = i.inflate(R.layout.list_item_videolist_thumbs, parent, false);
        }else{
            view = convertView;
        }
        MediaItem item = mList.get(position);
        String text;
        TextView tvTextRow1 = (TextView)view.findViewById(R.id.media_file_name);
        tvTextRow1.setText(item.getName());

        TextView tvTextRow2Left = (TextView)view.findViewById(R.id.media_file_duration);
        TextView tvTextRow2Right = (TextView)view.findViewById(R.id.media_file_has_subtitle);
        View divider = view.findViewById(R.id.video_list_divider);

        // Duration, subtitle status and divider are shown together, and only when the duration is
        // positive.
        if(item.getDuration() > 0){
            tvTextRow2Left.setVisibility(View.VISIBLE);
            tvTextRow2Right.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvTextRow2Left.setText(Utils.getTimeString(mContext, item.getDuration()));
            text = hasSubtitle(item)?mContext.getString(R.string.have_subtitle):mContext.getString(R.string.no_subtitle);
            tvTextRow2Right.setText(text);
        } else {
            tvTextRow2Left.setVisibility(View.GONE);
            tvTextRow2Right.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        TextView tvTextRow3 = (TextView)view.findViewById(R.id.media_file_resume);
        long playPos = item.getPosition();
        // Position 0 means "play from beginning". Any other value is shown after the resume text,
        // formatted as a time.
        if( playPos == 0){
            text = mContext.getString(R.string.play_from_beginning);
        } else {
            text = mContext.getString(R.string.resume_at) + Utils.getTimeString(mContext, playPos);
        }
        tvTextRow3.setText(text);

        TextView tvTextRow4 = (TextView)view.findViewById(R.id.media_file_extension_size);

        if(null == item.getExtension()){
            // INVISIBLE rather than GONE, so the row keeps its height when there is no extension.
            tvTextRow4.setVisibility(View.INVISIBLE);
        } else {
            text = String.format("%s | %s", item.getExtension(), Utils.getFileSizeString(item.getFileSize()));
            tvTextRow4.setVisibility(View.VISIBLE);
            tvTextRow4.setText(text);
        }

        ImageView iv = (ImageView)view.findViewById(R.id.video_thumbnail);
        Bitmap bmp = item.getThumbnail();
        if(null != bmp){
            iv.setImageBitmap(bmp);
        } else {
            // Without a thumbnail, the icon comes from the track list: the music bitmap when
            // tracks are known and none is video, the default bitmap otherwise, including when
            // there is no track info.
            TrackInfo[] trackInfo = item.getTrackInfo();
            boolean video_track = false;

            if(null != trackInfo){
                int len = trackInfo.length;
                for(int i = 0; i < len; i++){
                    if(trackInfo[i].getType() == TrackInfo.TRACK_TYPE_VIDEO){
                        video_track = true;
                        break;
                    }
                }
            }

            if( video_track == false && null != trackInfo){
                iv.setImageBitmap(mBitmapFileMusic);
            } else {
                iv.setImageBitmap(mBitmapFileDefault);
            }
        }
        return view;
    }

}
