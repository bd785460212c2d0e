/*
 * Callbacks for changes to media item lists and for the start of thumbnail fetching.
 */
package com.gartevel.player;

public interface OnMediaItemChangedListener {
    public void onMediaItemChanged(boolean isFullList);
    
    public void onGetThumbnailStart(int count, boolean isTV);
    
    public void onChangedBegin();
    
    public void onChangedEnd();
    
}
