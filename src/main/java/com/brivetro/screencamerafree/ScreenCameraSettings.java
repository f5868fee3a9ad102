package com.brivetro.screencamerafree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper's Settings. Its preferences are kept
 * in the file that the wallpaper engine reads and watches.
 */
public class ScreenCameraSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(ScreenCamera.PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
	}
}
