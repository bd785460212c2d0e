/*
 * Callback invoked with a media item once its thumbnail fetch is done.
 */
package com.gartevel.player;

public interface OnThumnailListener {
	public void onGetThumnailDone(MediaItem item);
}
