/*
 * Fills the About tab with the application name, a version line read from the package info, and
 * HTML from the raw "about" resource, which is rendered through Html.fromHtml. onCreate must look
 * up the three TextViews before calling loadAbout, because loadAbout writes straight into them.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HelpAboutTab extends Activity 
{
	private TextView mAboutText;
	private TextView mVersionText;
	private TextView mAppNameText;
	
	private void loadAbout() throws Resources.NotFoundException, IOException, PackageManager.NameNotFoundException
	{
		PackageManager manager = getPackageManager();
		PackageInfo appInfo = manager.getPackageInfo(getPackageName(), 0);

		// If appInfo is null, the literal word "null" follows the version label instead of a
		// version name.
		mVersionText.setText(String.valueOf(getString(R.string.s_about_version)) + " " + ((appInfo != null) ? appInfo.versionName : "null"));
		mAppNameText.setText(getString(R.string.app_name));
		
		String val;
		try (InputStream in = getResources().openRawResource(R.raw.about)) {
			val = IOUtils.toString(in);
		}
		mAboutText.setText(Html.fromHtml(val));		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_about);
		
		mAboutText = (TextView) findViewById(R.id.HelpAboutTab_AboutText);
		mVersionText = (TextView) findViewById(R.id.HelpAboutTab_VersionText);
		mAppNameText = (TextView) findViewById(R.id.HelpAboutTab_AppName);
		
		// An exception stops loadAbout at the failing step. For example, a missing raw resource
		// leaves the version and name already set but the about text empty, and the tab still
		// opens.
		try 
		{
			loadAbout();
		} 
		catch (Resources.NotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

	}
	


}
