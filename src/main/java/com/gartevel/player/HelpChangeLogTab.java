/*
 * Reuses HelpFaqTab's WebView, caching, retention and styling, but reads the change-log raw
 * resource instead of the FAQ one.
 */
package com.gartevel.player;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HelpChangeLogTab extends HelpFaqTab 
{

	@Override
	protected void loadFaq() 
	{
		if (mCache == null || mCache.length() == 0)
		{
			try (InputStream in = getResources().openRawResource(R.raw.changelog))
			{
				mCache = IOUtils.toString(in);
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
		
		// Unlike the FAQ page, this one has no history URL. loadData would take the '#' of the
		// style's colours for the end of the page.
		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", null);
	}
	
}
