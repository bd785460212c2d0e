package com.gartevel.player;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, loaded from res/xml/configure.
 */
public class PlayerPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configure);
	}
}
