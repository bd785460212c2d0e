/*
 * Reuses HelpFaqTab's WebView, caching, retention and styling, but reads the change-log raw
 * resource instead of the FAQ one.
 */
package com.gartevel.player;

import android.content.res.Resources;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class HelpChangeLogTab extends HelpFaqTab 
{

	@Override
	protected void loadFaq() 
	{
		if (mCache == null || mCache.length() == 0)
		{
			try 
			{
				mCache = IOUtils.toString(getResources().openRawResource(R.raw.changelog));
			} 
			catch (Resources.NotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			applyStyling();
		}
		
		// Unlike the FAQ page, this one is loaded with loadData and no base URL.
		mWebView.loadData(mCache, "text/html", "UTF-8");
	}
	
}
