/*
 * Launcher screen with three buttons. One sends the user to the system live-wallpaper UI so the
 * ScreenCamera wallpaper can be set. The other two open store pages in whatever app handles a view
 * intent. All three handlers are built in onCreate and attached to layout rows that must exist in
 * activity_main under these ids.
 */
package com.brivetro.screencamerafree;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainActivity extends Activity {
	private RelativeLayout rlOpenButton, rlSeeMoreButton, rlRateButton;
	private Intent i;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		rlOpenButton = (RelativeLayout) findViewById(R.id.rlOpenButton);
		rlSeeMoreButton = (RelativeLayout) findViewById(R.id.rlSeeMoreButton);
		rlRateButton = (RelativeLayout) findViewById(R.id.rlRateButton);
		
		View.OnClickListener oclOpen = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// API 16 and later can preview one named live wallpaper directly. The test is
				// strictly greater than API 15, so API 15 itself takes the chooser path below.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					i = new Intent();
					i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
					String p = ScreenCamera.class.getPackage().getName();
					String c = ScreenCamera.class.getCanonicalName();
					i.putExtra(
							WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
							new ComponentName(p,c));
					try {
						startActivityForResult(i, 0);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG).show();
					}
				} else {
					try {
						i = new Intent();
						// Older platforms only offer the general chooser, so the user picks the
						// wallpaper from a list. If nothing handles it, a vendor action is tried
						// next, and a toast is the last resort.
						i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
						startActivityForResult(i, 0);
					} catch (ActivityNotFoundException e) {
						// Fallback for Nook devices
						try {
						i = new Intent();
						i.setAction("com.bn.nook.CHANGE_WALLPAPER");
						startActivity(i);
						} catch (ActivityNotFoundException ee){
							Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG).show();
						}
					}
				}
				// The activity closes once any launch is tried, even when only the toast showed,
				// so the request code passed above is never read here.
				MainActivity.this.finish();
			}
		};
		
		View.OnClickListener oclSeeMore = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the open handler, this launch catches no ActivityNotFoundException.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleStudio"));
				MainActivity.this.startActivity(intent);
			}
		};
		View.OnClickListener oclRate = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivetro.screencamerafree"));
				MainActivity.this.startActivity(intent);
			}
		};
		rlOpenButton.setOnClickListener(oclOpen);
		rlSeeMoreButton.setOnClickListener(oclSeeMore);
		rlRateButton.setOnClickListener(oclRate);
	}
}
