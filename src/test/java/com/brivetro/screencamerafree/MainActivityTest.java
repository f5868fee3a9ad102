/*
 * Checks the launcher activity under Robolectric. Each test launches it fresh through launch(),
 * which resolves the package's launch intent to a class, then clicks one of its three buttons and
 * reads what was started from the ShadowActivity kept in shadow. The Open button is checked both
 * when a preview activity resolves and when Robolectric refuses unresolved intents. The two store
 * buttons must start view intents and leave the activity running.
 */
package com.brivetro.screencamerafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Activity activity;
	private ShadowActivity shadow;

	/** Launches the package's MAIN/LAUNCHER activity, as the launcher does. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launcher entry rather than being named here.
		// asSubclass throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the views are attached
		// and laid out before a test clicks them.
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	@Before
	public void setUp() throws Exception {
		activity = launch();
		shadow = shadowOf(activity);
	}

	/**
	 * Each button is expected to be a ViewGroup whose first child is the TextView holding its
	 * word; any other layout makes the casts fail.
	 */
	private String word(int id) {
		return ((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(0)).getText().toString();
	}

	@Test
	public void showsThreeButtonsWithTheirWordsAndAPressedState() {
		assertTrue(activity instanceof MainActivity);
		assertEquals(activity.getString(R.string.button_open), word(R.id.rlOpenButton));
		assertEquals(activity.getString(R.string.button_seemore), word(R.id.rlSeeMoreButton));
		assertEquals(activity.getString(R.string.button_rate), word(R.id.rlRateButton));
		Drawable background = activity.findViewById(R.id.rlOpenButton).getBackground();
		// The background is expected to switch children by state. getCurrent returns the child
		// chosen for the empty state and then for the pressed state, so the two colours compared
		// come from different drawables.
		background.setState(new int[0]);
		int normal = ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
		background.setState(new int[] {android.R.attr.state_pressed});
		int pressed = ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
		assertNotEquals(normal, pressed);
	}

	@Test
	public void openAsksForTheLiveWallpaperPreviewAndFinishes() {
		activity.findViewById(R.id.rlOpenButton).performClick();
		// getNextStartedActivityForResult takes the recorded intent off the shadow's queue,
		// together with the request code it was started with.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
		assertEquals(new ComponentName(activity, ScreenCamera.class),
				started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals(0, started.requestCode);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openWithNoPreviewActivityShowsAMessageInsteadOfCrashing() {
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents no
		// activity resolves. The click then takes the error path, which must show the toast and
		// still finish the activity.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.rlOpenButton).performClick();
		assertEquals(activity.getString(R.string.wallpaper_cant_load), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void seeMoreAndRateOpenTheStoreAddresses() {
		activity.findViewById(R.id.rlSeeMoreButton).performClick();
		Intent seeMore = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, seeMore.getAction());
		assertEquals("http://play.google.com/store/apps/developer?id=ExampleStudio", seeMore.getDataString());
		activity.findViewById(R.id.rlRateButton).performClick();
		Intent rate = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.brivetro.screencamerafree", rate.getDataString());
		// Both started intents were already consumed above, so null here shows that each click
		// started exactly one activity.
		assertNull(shadow.getNextStartedActivity());
		assertTrue(!activity.isFinishing());
	}
}
