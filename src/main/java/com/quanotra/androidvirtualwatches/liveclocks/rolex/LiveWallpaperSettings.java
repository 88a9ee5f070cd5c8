/*
 * Settings screen for the live wallpaper: it loads preferences from XML into the named preferences
 * file that RenderWallpaper also names, links one entry to the Play Store listing, shows a
 * start-up toast and fills the clock-face list. Any exception during setup is shown as a long
 * toast instead of ending the activity.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.quanotra.androidvirtualwatches.liveclocks.R;

public class LiveWallpaperSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	Intent gallery;
	Preference gallery_pref;
	Intent about;
	Preference about_pref;
	String gallery_key = "livewallpaper_image";
	String about_key = "livewallpaper_about";

	IconListPreference clockfaces;
	IconListPreference clockfaces2;

	IconListPreference test4;
	 /**
	  * Used both for the start-up notice and for setup errors.
	  */
	 public void displayExceptionMessage(String msg){
			Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
	    }

	 @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try{

		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(RenderWallpaper.SHARED_PREFS_NAME);

		addPreferencesFromResource(R.xml.livewallpaper_settings);
		SharedPreferences pref = getPreferenceManager()
				.getSharedPreferences();
		pref.registerOnSharedPreferenceChangeListener(this);
		Preference buyPreference = getPreferenceManager().findPreference("go_to_ad_free");

	    // Returning true marks the click as handled.
	    buyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        @Override
			public boolean onPreferenceClick(Preference preference) {
	            // Launch market toward Google Play store
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.quanotra.androidvirtualwatches.liveclocks"));
	            startActivity(intent);
	            return true;
	        }
	    });

	    displayExceptionMessage("When changing settings your live wallpaper will automatically be changed. Just hit home when you are ready.");
	    System.out.println("enter settings");
		// A missing key gives null and a different preference type fails the cast; either is
		// caught below.
		clockfaces = (IconListPreference) findPreference("clockfaces");
		clockfaces.setIcon(getResources().getDrawable(R.drawable.clockface6_icon));

		// Entries and values are matched by index.
		clockfaces.setEntries(R.array.clockfaces);
		clockfaces.setEntryValues(R.array.clockfaces_values);

		}catch(Exception e){

			  displayExceptionMessage(e.getMessage());
		}
	}

	/**
	 * Called for each change once registered above, but takes no action.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

	}



}
