/*
 * Shows a raw HTML help page in a transparent WebView. loadFaq reads the resource once into
 * mCache, and applyStyling splices a CSS block built from textColor and headerColor into it. The
 * styled string is handed back through onRetainNonConfigurationInstance, so a recreated activity
 * reuses it without reading or styling again. Subclasses override loadFaq to show a different
 * resource.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HelpFaqTab extends Activity 
{
	WebView mWebView;
	
	int textColor;
	int headerColor;
	
	protected String mCache = null; 
	
	private String colorToHexString(int c)
	{
		// Masking with 0xffffff drops the alpha byte and keeps RGB; for example, 0xFF336699
		// becomes "336699" and then "#336699".
		String val = String.format("%06x", c & 0xffffff);
		return "#" + val;
	}
	
	protected void applyStyling()
	{
		String style = "\n<style type=\"text/css\">" +
			    "p{" +
			    "color: " + colorToHexString(textColor) + ";" +
			    "font-size: 11pt;" +
			    "}" +
			    "ul{" +
			    "color: " + colorToHexString(textColor) + ";" +
			    "font-size: 11pt;" +
			    "}" +
			    "h3{" +
			    "color: " + colorToHexString(headerColor) + ";" +
			    "font-size: 12pt;" +
			    "}" +
			    "h4{" +
			    "color: " + colorToHexString(headerColor) + ";" +
			    "font-size: 12pt;" +
			    "}" +
			    "h1{" +
			    "color: " + colorToHexString(headerColor) + ";" +
			    "font-size: 15pt;" +
			    "}" +
			    "a{" +
			    "color: #3c7dae;" +
			    "}" +
			    "</style>";
		
		
		// The offset of 8 is the length of "</title>", so the style block lands right after the
		// last closing title tag.
		int index = mCache.lastIndexOf("</title>") + 8;

        StringBuffer buffer = new StringBuffer( mCache );
        String newString = buffer.insert( index, style ).toString();

        mCache = newString;			
	}
	
	protected void loadFaq()
	{
		// Only a null or empty cache triggers the read and applyStyling, so a string retained
		// across a configuration change is never styled twice.
		if (mCache == null || mCache.length() == 0)
		{
			try (InputStream in = getResources().openRawResource(R.raw.faq))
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
		
		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", "about:blank");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// This is null on first creation; after a configuration change it is the already styled
		// page returned by onRetainNonConfigurationInstance.
		mCache = (String) getLastNonConfigurationInstance();

		mWebView = new WebView(this);
		// A fully transparent background lets the activity's own background show behind the page.
		mWebView.setBackgroundColor(0x00000000);
		setContentView(mWebView);
				
		loadFaq();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		return mCache;
	}

}
