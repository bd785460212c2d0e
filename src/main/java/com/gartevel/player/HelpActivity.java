/*
 * Hosts the help screen as a tab activity with FAQ, change-log and About tabs, each backed by its
 * own activity started through an Intent. onCreate sets up the custom action bar from the layout:
 * home finishes, search opens the search request, and reload and the right divider are hidden. It
 * then builds the tabs and selects the one the caller asked for.
 */
package com.gartevel.player;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class HelpActivity extends TabActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);	

		// Callers pick the starting tab with a Bundle named "current_tab" holding an int "index".
		// If either is missing, tab 0 is used. Indices follow the order of setUpTabs: 0 is FAQ, 1
		// is change log, 2 is About.
		int currentTab = 0;
		
		Bundle extra = this.getIntent().getExtras();
		if (extra != null)
		{
			Bundle bundle = extra.getBundle("current_tab");
			if (bundle != null)
			{
				currentTab = bundle.getInt("index");
			}
		}
		
		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Home only closes this screen and returns to whichever activity started it.
				finish();
			}
		} 
		);
		
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.ActionBar_Reload);
		btnRefresh.setVisibility(View.GONE);

		ImageButton btnSearch = (ImageButton) findViewById(R.id.ActionBar_Search);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchRequested();
			}
		});
		
		View divider = findViewById(R.id.ActionBar_Right_Separator);
		divider.setVisibility(View.GONE);
		
		CharSequence caption = this.getTitle();
		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(caption);
				
		setUpTabs();
		// This must run after setUpTabs, since no tab can be selected before the specs are added.
		// The widget and the host are both set to the same index.
		this.getTabWidget().setCurrentTab(currentTab);
		getTabHost().setCurrentTab(currentTab);
	}
	
	private void setUpTabs() 
	{
        setUpFaqTab();        
        setUpChangeLogTab();
        setUpAboutTab();
        
        // This only names tab 0 as the default; onCreate applies the index from the intent
        // afterwards, and that index wins.
        setDefaultTab(0);
	}

	
	private void setUpFaqTab() 
	{
		TabHost tabHost = getTabHost();
		
		Intent faqTabIntent = new Intent(this, HelpFaqTab.class);
		// The tag string identifies the tab inside the TabHost, so each of the three tabs needs a
		// different one.
		TabHost.TabSpec spec = tabHost.newTabSpec("faq")
				      .setIndicator(buildIndicator( R.string.HelpActivity_Tab_FAQ) )
				      .setContent(faqTabIntent);
		
		tabHost.addTab(spec);
	}

	private void setUpChangeLogTab() 
	{
		TabHost tabHost = getTabHost();
		
		Intent changeLogTabIntent = new Intent(this, HelpChangeLogTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("changelog")
				      .setIndicator(buildIndicator( R.string.HelpActivity_Tab_Changelog) )
				      .setContent(changeLogTabIntent);
		
		tabHost.addTab(spec);
	}
	
	private void setUpAboutTab() 
	{
		TabHost tabHost = getTabHost();
		
		Intent aboutTabIntent = new Intent(this, HelpAboutTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("about")
				      .setIndicator(buildIndicator( R.string.pref_about) )
				      .setContent(aboutTabIntent);
		
		tabHost.addTab(spec);
	}
	
	private View buildIndicator(int textRes) 
	{
		final LayoutInflater inflater = getLayoutInflater();
		final TabWidget tabWidget = getTabWidget();
		
		// The view is inflated with attachToRoot false so that addTab, not the inflater, places
		// the indicator; the widget is passed only to supply layout parameters.
		final TextView indicator = (TextView) inflater.inflate(R.layout.tab_indicator, tabWidget, false);
		indicator.setText(textRes);
		
		return indicator;
	}	
}
