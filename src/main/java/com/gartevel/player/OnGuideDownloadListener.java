/*
 * Callbacks marking the start and end of a guide download, the end carrying the channel id and
 * fetched entries.
 */
package com.gartevel.player;

import java.util.ArrayList;

public interface OnGuideDownloadListener {
    public void onGuideDownloadBegin(Object source);
    
    public void onGuideDownloadEnd(String channelID, ArrayList<GuideInfo> guides, Object source);
}
