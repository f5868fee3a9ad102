/*
 * Runs the live wallpaper without a real host. start() finds the service in the manifest, builds
 * it, creates its engine and places a bitmap-backed surface holder in the engine's private field,
 * so each drawn frame lands in frame and each post increments frames. Tests advance the main
 * looper 20 ms per frame through nextFrame and sample pixels against the palette with a small
 * per-channel tolerance. Preferences go into the same file the engine reads: written before
 * start() they shape the first frame, and written after it they appear on the next frame.
 */
package com.brivetro.screencamerafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the wallpaper as Android does and reads the frames it draws. Robolectric's display is
 * 320x470 at mdpi: status bar 25 px, parts drawn at 0.4 of their 800 px reference size, centre at
 * (160, 247.5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCameraTest {
	// placeholder colours (README)
	static final String BLACK = "#000000", BACK_1 = "#2E4053", BACK_1_LAND = "#1B2631",
			BACK_2 = "#1E5631", BACK_7 = "#6E2C00", TOP_1 = "#7F8C8D", TOP_2 = "#B9770E",
			VIZOR_1 = "#5DADE2", TWIST_1 = "#E67E22", TWIST_2 = "#8E44AD", LED_1 = "#2ECC71",
			LED_2 = "#E74C3C", BTN_1 = "#7B241C", BTN_2 = "#1F618D", BASE_1 = "#BDC3C7",
			BASE_2 = "#F4D03F", ZOOM_1 = "#212F3D", ZOOM_2 = "#A04000", LENS_1 = "#5499C7",
			OBJ_1 = "#ECF0F1", OBJ_2 = "#17202A", GLASS_1 = "#E65050", GLASS_7 = "#9BE650";

	/**
	 * Set by start(). Tests read and write engine state such as delta_current, x_center and mScale
	 * directly on it.
	 */
	ScreenCamera service;
	WallpaperService.Engine engine;
	Bitmap frame;
	/**
	 * Counts unlockCanvasAndPost calls, that is, frames the engine finished drawing.
	 */
	int frames;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(ScreenCamera.PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The wallpaper service as the system finds it in the manifest. */
	static ResolveInfo wallpaperService() {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service may answer the wallpaper action. It must be guarded by
		// BIND_WALLPAPER and point at R.xml.wallpaper through its metadata.
		assertEquals(1, found.size());
		ServiceInfo info = found.get(0).serviceInfo;
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
		assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		return found.get(0);
	}

	/** Runs the wallpaper service as the system does. */
	void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ServiceInfo info = wallpaperService().serviceInfo;
		// The class name comes from the manifest entry. The cast requires that entry to be
		// ScreenCamera.
		service = (ScreenCamera) Robolectric.buildService(
				Class.forName(info.name).asSubclass(Service.class)).create().get();
		engine = service.onCreateEngine();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// The frame is as large as the display, so every pixel coordinate in the asserts is a
		// screen coordinate.
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The host never attaches the engine to a surface: the test hands it one over a bitmap.
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				// Every lock wraps the same bitmap in a new Canvas, so each frame overwrites the
				// last.
				return new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frames++;
			}

			public void onUpdateSurface() {}

			public void onRelayoutContainer() {}

			public boolean onAllowLockCanvas() {
				return true;
			}

			public boolean isCreating() {
				return false;
			}

			public void setKeepScreenOn(boolean screenOn) {}
		};
		// The engine reaches its holder through this private field. getDeclaredField throws
		// NoSuchFieldException if the platform class has no field of that name.
		Field field = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		field.setAccessible(true);
		field.set(engine, holder);
		// After these two calls a first frame is already in the bitmap, since the first test reads
		// pixels without advancing the looper.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	void nextFrame() {
		// Advancing the paused main looper by 20 ms runs the tasks due in that window. The first
		// test's count shows this is one posted frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	void assertPixel(String colour, int x, int y) {
		int expected = Color.parseColor(colour), actual = frame.getPixel(x, y);
		String message = String.format("pixel (%d,%d) is #%06X, not %s", x, y, actual & 0xffffff, colour);
		// Red, green and blue may each differ by at most 4; alpha is not compared.
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 4
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 4
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 4);
	}

	/** Parts of the default set, at their places on the 320x470 screen. */
	void assertParts(String back, String top, String twist, String led, String btn, String base,
			String zoom, String obj, String glass) {
		// Single sample points per part. For example, the glass at (160, 247) is the centre (160,
		// 247.5) with y rounded down, and the zoom and objective points lie on the same row,
		// further left.
		assertPixel(back, 160, 390);
		assertPixel(top, 160, 40);
		assertPixel(top, 160, 460); // bottom strip, same choice
		assertPixel(twist, 32, 57);
		assertPixel(led, 28, 215);
		assertPixel(btn, 25, 247);
		assertPixel(base, 160, 362);
		assertPixel(zoom, 68, 247);
		assertPixel(obj, 108, 247);
		assertPixel(glass, 160, 247);
	}

	@Test
	public void drawsTheCameraFrontAndAnimatesEveryTwentyMilliseconds() throws Exception {
		start();
		// The 25 px status bar band at the top stays black.
		assertPixel(BLACK, 160, 10);
		assertPixel(VIZOR_1, 280, 73);
		assertParts(BACK_1, TOP_1, TWIST_1, LED_1, BTN_1, BASE_1, ZOOM_1, OBJ_1, GLASS_1);

		// ring turned by 0.5 degrees: its gap is at the top; small lens
		service.delta_current = 10f;
		// The final assert shows that one frame moves delta_current 0.5 towards delta_future, from
		// 50 to 49.5. The stated angles match delta_current minus 10 after that step: 10.5 gives
		// 0.5 and 49.5 gives 39.5.
		service.delta_future = 30f;
		int before = frames;
		nextFrame();
		// One 20 ms step draws exactly one frame.
		assertEquals(before + 1, frames);
		assertPixel(BASE_1, 160, 155);
		assertPixel(BASE_1, 95, 247);
		// ring turned by 39.5 degrees, the gap away from the top; large lens
		service.delta_current = 50f;
		nextFrame();
		assertPixel(ZOOM_1, 160, 155);
		assertPixel(LENS_1, 95, 247);
		assertPixel(GLASS_1, 160, 247);
		assertEquals(49.5f, service.delta_current, 0f);
	}

	@Test
	public void theFrameLoopStopsWhenHiddenOrDestroyed() throws Exception {
		start();
		// While hidden, advancing the looper draws nothing.
		engine.onVisibilityChanged(false);
		int hidden = frames;
		nextFrame();
		assertEquals(hidden, frames);
		engine.onVisibilityChanged(true);
		nextFrame();
		// Two frames: one drawn as soon as the engine becomes visible again, and one from the
		// looper step.
		assertEquals(hidden + 2, frames);
		// Destroying the surface stops the loop even though the engine is still visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		nextFrame();
		assertEquals(hidden + 2, frames);
	}

	@Test
	public void aSavedPreferenceRebuildsThePictureBeforeTheNextFrame() throws Exception {
		start();
		prefs().edit().putString(ScreenCamera.PREF_CAM_BACKGROUND, "2").commit();
		// The commit alone does not redraw. The old background stays until the engine's next frame
		// reads the change.
		assertPixel(BACK_1, 160, 390);
		nextFrame();
		assertPixel(BACK_7, 160, 390);
		// pref_engine_reinit is false again after that frame.
		assertFalse(service.pref_engine_reinit);
	}

	@Test
	public void aThemeWritesItsWholeSetAndTheNextFrameShowsIt() throws Exception {
		start();
		// Writing only the theme key makes the engine write every part key of that set at once,
		// before any frame. Theme 1 gives glass 6, LED 1 and visor 0, so the visor keeps its first
		// colour.
		prefs().edit().putString(ScreenCamera.PREF_THEME, "1").commit();
		SharedPreferences saved = prefs();
		assertEquals("6", saved.getString(ScreenCamera.PREF_OBJ_GLASS, null));
		assertEquals("1", saved.getString(ScreenCamera.PREF_DET_LED, null));
		assertEquals("0", saved.getString(ScreenCamera.PREF_DET_VIZOR, null));
		nextFrame();
		assertParts(BACK_2, TOP_2, TWIST_2, LED_2, BTN_2, BASE_2, ZOOM_2, OBJ_2, GLASS_7);
		assertPixel(VIZOR_1, 280, 73);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeTakesItsBackgroundAndMovesTheCentreRight() throws Exception {
		start();
		assertEquals(470, frame.getWidth());
		// In landscape the display is 470x320. The centre x is 235 plus a quarter of the extra
		// width over 320, 235 + 37.5 = 272.5, which the glass sample at x 272 hits. The centre y
		// is (320 + 25) / 2 = 172.5.
		assertEquals(235f + (470 - 320) / 4f, service.x_center, 0f);
		assertPixel(BACK_1_LAND, 20, 230);
		assertPixel(GLASS_1, 272, 172);
		prefs().edit().putBoolean(ScreenCamera.PREF_LANDSCAPE_OFFSET_ENABLE, false).commit();
		nextFrame();
		// With the offset turned off, the centre returns to half the width.
		assertEquals(235f, service.x_center, 0f);
		assertPixel(GLASS_1, 235, 172);
	}

	@Test
	public void scalesShrinkTheObjectiveAndTheCaseApart() throws Exception {
		prefs().edit().putString(ScreenCamera.PREF_SCALE, "2")
				.putString(ScreenCamera.PREF_CASE_SCALE, "1").commit();
		start();
		// Each scale is the 0.4 display factor times the chosen step: 0.7 for objective option 2
		// and 0.86 for case option 1.
		assertEquals(0.4f * 0.7f, service.mScale, 1e-6f);
		assertEquals(0.4f * 0.86f, service.mScale_case, 1e-6f);
		assertPixel(BACK_1, 160, 362); // base now ends at 84 px from the centre
		assertPixel(BASE_1, 160, 330);
		// The sample at 80 px below the status bar still lies inside the 82 px strip.
		assertPixel(TOP_1, 160, 25 + 80);
		assertPixel(BACK_1, 160, 25 + 85); // the top strip is 240 * 0.344 = 82 px high
	}

	@Test
	public void theBottomStripCanBeLeftOutAndBevelsDarkenBothEdges() throws Exception {
		start();
		// By default there are no bevels, so the edge columns show the background.
		assertPixel(BACK_1, 1, 300);
		assertPixel(BACK_1, 318, 300);
		prefs().edit().putBoolean(ScreenCamera.PREF_CAM_BOTTOM_ENABLE, false)
				.putBoolean(ScreenCamera.PREF_CAM_BEVELS_ENABLE, true).commit();
		nextFrame();
		assertPixel(BACK_1, 160, 460);
		// With bevels on, the outermost columns 0 and 319 are fully dark.
		assertPixel(BLACK, 0, 300);
		assertPixel(BLACK, 319, 300);
		assertPixel(BACK_1, 30, 300); // a bevel is as wide as the status bar
	}

	@Test
	public void glassOpacityFourHidesTheGlass() throws Exception {
		prefs().edit().putString(ScreenCamera.PREF_OBJ_GLASS_OPACITY, "4").commit();
		start();
		// With value 4 the centre shows the lens colour where the glass would be, and the
		// objective ring is unchanged.
		assertPixel(LENS_1, 160, 247);
		assertPixel(OBJ_1, 108, 247);
	}
}
