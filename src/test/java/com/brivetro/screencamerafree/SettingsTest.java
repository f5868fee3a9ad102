/*
 * Opens the settings activity named in the wallpaper's metadata, found through
 * ScreenCameraTest.wallpaperService, and drives it as a user does. tap finds a preference's row in
 * the list adapter and clicks it, openList expects that click to show a dialog, and row builds one
 * dialog row view. Some tests also start a ScreenCameraTest instance in the same Robolectric run,
 * so a value saved from the screen can be checked in the wallpaper's next frame through the shared
 * preferences file.
 */
package com.brivetro.screencamerafree;

import static com.brivetro.screencamerafree.ScreenCameraTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Opens the settings screen from the wallpaper's Settings, as the wallpaper picker does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * The list preferences that should open the icon dialog. The two scale lists are left out and
	 * only checked for three entries.
	 */
	static final String[] LISTS = { ScreenCamera.PREF_THEME, ScreenCamera.PREF_OBJ_BASE,
			ScreenCamera.PREF_OBJ_ZOOM, ScreenCamera.PREF_OBJ_GLASS, ScreenCamera.PREF_OBJ_GLASS_OPACITY,
			ScreenCamera.PREF_OBJ_LENS, ScreenCamera.PREF_OBJ_OBJ, ScreenCamera.PREF_CAM_BACKGROUND,
			ScreenCamera.PREF_CAM_TOP, ScreenCamera.PREF_DET_VIZOR, ScreenCamera.PREF_DET_TWIST,
			ScreenCamera.PREF_DET_BUTTON, ScreenCamera.PREF_DET_LED };

	/**
	 * Used only for its helpers and frame state. JUnit builds a new SettingsTest for each test, so
	 * each test also gets a fresh wallpaper.
	 */
	final ScreenCameraTest wallpaper = new ScreenCameraTest();
	PreferenceActivity settings;

	void openSettings() throws Exception {
		// WallpaperInfo reads the service's wallpaper metadata, which gives the settings
		// activity's class name.
		String name = new WallpaperInfo(RuntimeEnvironment.getApplication(), wallpaperService())
				.getSettingsActivity();
		settings = (PreferenceActivity) Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class)).setup().get();
	}

	/** Taps the preference's row in the settings list, as the user does. */
	Preference tap(String key) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Items that are not Preferences are skipped, and the first row whose key matches is
		// clicked.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// The click goes through the list's item-click handling by position. No row view
				// is passed, since none needs to exist.
				list.performItemClick(null, i, i);
				return (Preference) rows.getItem(i);
			}
		throw new AssertionError("no row for " + key);
	}

	@Test
	public void theScreenHoldsEveryKeyAndSavesIntoTheWallpapersFile() throws Exception {
		openSettings();
		for (String key : LISTS) {
			ListPreference list = (ListPreference) settings.findPreference(key);
			// Every icon list starts at "0". The name check only requires the preference class's
			// simple name to end in "ListPreferences".
			assertEquals(key, "0", list.getValue());
			assertTrue(key, list.getClass().getSimpleName().endsWith("ListPreferences"));
		}
		assertTrue(((CheckBoxPreference) settings.findPreference(ScreenCamera.PREF_CAM_BOTTOM_ENABLE)).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference(ScreenCamera.PREF_CAM_BEVELS_ENABLE)).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference(ScreenCamera.PREF_LANDSCAPE_OFFSET_ENABLE)).isChecked());
		for (String key : new String[] { ScreenCamera.PREF_SCALE, ScreenCamera.PREF_CASE_SCALE })
			assertEquals(3, ((ListPreference) settings.findPreference(key)).getEntries().length);

		// The wallpaper starts after the settings screen. The tap below saves the checkbox's new
		// value into the file the engine reads.
		wallpaper.start();
		tap(ScreenCamera.PREF_CAM_BOTTOM_ENABLE);
		assertFalse(prefs().getBoolean(ScreenCamera.PREF_CAM_BOTTOM_ENABLE, true));
		wallpaper.nextFrame();
		wallpaper.assertPixel(BACK_1, 160, 460);
	}

	/** Taps an icon list's row and returns its open dialog. */
	AlertDialog openList(String key) {
		AlertDialog dialog = (AlertDialog) ((ListPreference) tap(key)).getDialog();
		assertTrue(key, dialog.isShowing());
		return dialog;
	}

	View row(AlertDialog dialog, int position) {
		// A null convertView makes the adapter build a fresh row on each call. Clicking that row
		// runs the row's own listener.
		return dialog.getListView().getAdapter().getView(position, null, dialog.getListView());
	}

	@Test
	public void eachIconListShowsItsRowsAndSavesTheTappedRow() throws Exception {
		openSettings();
		for (String key : LISTS) {
			// Storing "1" before opening means the dialog must check row 1, which the radio assert
			// expects.
			prefs().edit().putString(key, "1").commit();
			ListPreference pref = (ListPreference) settings.findPreference(key);
			AlertDialog dialog = openList(key);
			CharSequence[] names = pref.getEntries();
			// b_icons is read by reflection as a public field. assertSame then requires each row
			// to show that very Bitmap object.
			Object[] icons = (Object[]) pref.getClass().getField("b_icons").get(pref);
			assertEquals(key, names.length, dialog.getListView().getAdapter().getCount());
			for (int i = 0; i < names.length; i++) {
				View row = row(dialog, i);
				assertEquals(key, names[i], ((TextView) row.findViewById(R.id.tvNamesValue)).getText());
				assertNotNull(key + " icon " + i, icons[i]);
				assertSame(icons[i], ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getBitmap());
				assertEquals(key + " radio " + i, i == 1, ((RadioButton) row.findViewById(R.id.rbCheck)).isChecked());
			}
			// Clicking the last row must save its index as a string and close the dialog.
			row(dialog, names.length - 1).performClick();
			assertEquals(key, String.valueOf(names.length - 1), prefs().getString(key, null));
			assertFalse(key, dialog.isShowing());
		}
	}

	@Test
	public void pickingAThemeRowMakesTheWallpaperShowItsSet() throws Exception {
		wallpaper.start();
		openSettings();
		// Picking theme row 1 writes the whole set at once; the twist key is one of the values
		// checked.
		row(openList(ScreenCamera.PREF_THEME), 1).performClick();
		assertEquals("1", prefs().getString(ScreenCamera.PREF_DET_TWIST, null));
		wallpaper.nextFrame();
		wallpaper.assertParts(BACK_2, TOP_2, TWIST_2, LED_2, BTN_2, BASE_2, ZOOM_2, OBJ_2, GLASS_7);
	}

	@Test
	public void aMissingValueChecksRowZeroAndARefusedChangeIsNotSaved() throws Exception {
		openSettings();
		// With the key removed, the dialog must check row 0.
		prefs().edit().remove(ScreenCamera.PREF_DET_LED).commit();
		AlertDialog dialog = openList(ScreenCamera.PREF_DET_LED);
		assertTrue(((RadioButton) row(dialog, 0).findViewById(R.id.rbCheck)).isChecked());
		// A listener returning false refuses the change. The row click still closes the dialog,
		// but nothing is saved and the key stays absent.
		settings.findPreference(ScreenCamera.PREF_DET_LED).setOnPreferenceChangeListener((p, v) -> false);
		row(dialog, 1).performClick();
		assertNull(prefs().getString(ScreenCamera.PREF_DET_LED, null));
		assertFalse(dialog.isShowing());
	}
}
