/*
 * Shows the wallpaper settings over the sleepySetting preferences file, keeping a change listener
 * registered from onCreate until onDestroy and destroying the layout's ad view.
 */
package com.taldenia.sleepywallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.ads.AdView;

/**
 * This activity shows the settings for the live wallpaper.
 * */
public class WallpaperSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before loading the preferences resource so they read and write this file, not the
		// default one.
		getPreferenceManager().setSharedPreferencesName("sleepySetting");
		addPreferencesFromResource(R.xml.livewallpaper_settings);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.wallpaper_setting);
	}

	@Override
	protected void onDestroy() {
		// Unregistering first lets the preferences file drop its reference to this activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        AdView adView = findViewById(R.id.adView);
		adView.destroy();

        super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
