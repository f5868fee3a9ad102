/*
 * Runs a live wallpaper that draws a camera lens with a zoom ring that turns back and forth and a
 * lens that grows and shrinks. Each engine first reads the preferences and measures the display in
 * onEngineInit. It then builds one static background bitmap from resource pieces in onBitmapLoad.
 * After that, draw() repaints every 20 ms while visible: background, rotated ring, scaled lens,
 * then the precomposed objective on top. A preference change only sets pref_engine_reinit, and the
 * next onDraw rebuilds geometry and bitmaps before painting. All bitmaps, geometry and preference
 * values live in fields of the service, so every engine shares them.
 */
package com.brivetro.screencamerafree;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

/**
 * Fields sit on the service rather than the engine, so each engine returned by onCreateEngine
 * reads and overwrites the same bitmaps, scales and preference values.
 */
public class ScreenCamera extends WallpaperService {
	/**
	 * Name of the SharedPreferences file that the engine both reads from and writes theme presets
	 * into.
	 */
	public static final String PREFERENCES = "com.brivetro.screencamerafree";
	/**
	 * Most keys below hold numbers stored as strings and parsed with Integer.parseInt; the keys
	 * ending in _ENABLE are read as booleans.
	 */
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_OBJ_BASE = "pref_obj_base";
	public static final String PREF_OBJ_ZOOM = "pref_obj_zoom";
	public static final String PREF_OBJ_GLASS = "pref_obj_glass";
	public static final String PREF_OBJ_LENS = "pref_obj_lens";
	public static final String PREF_OBJ_OBJ = "pref_obj_obj";
	public static final String PREF_CAM_BACKGROUND = "pref_cam_background";
	public static final String PREF_CAM_TOP = "pref_cam_top";
	public static final String PREF_CAM_BOTTOM_ENABLE = "pref_cam_bottom_enable";
	public static final String PREF_CAM_BEVELS_ENABLE = "pref_cam_bevels_enable";
	public static final String PREF_DET_VIZOR = "pref_det_vizor";
	public static final String PREF_DET_TWIST = "pref_det_twist";
	public static final String PREF_DET_BUTTON = "pref_det_button";
	public static final String PREF_DET_LED = "pref_det_led";
	public static final String PREF_SCALE = "pref_scale";
	public static final String PREF_CASE_SCALE = "pref_case_scale";
	public static final String PREF_LANDSCAPE_OFFSET_ENABLE = "pref_landscape_offset_enable";
	public static final String PREF_OBJ_GLASS_OPACITY = "pref_obj_glass_opacity";
	public static final String PREF_RATEIT = "pref_rateit";
	
	/**
	 * Raised by onPreferencesInit when a listener call changes a value; onDraw checks it before
	 * painting and calls onEngineInit, which clears it again at its end.
	 */
	boolean pref_engine_reinit=false; 

	/**
	 * Lock rectangle for lockCanvas, rebuilt from the surface size on each onSurfaceChanged.
	 */
	Rect mScreenRect;

	// paints, bitmaps and canvases shared by the engines
	Paint p_bars, p_lens;
	/**
	 * b_back is the composited static scene. b_zoom, b_zoom_1 and b_zoom_2 are the ring at base
	 * angles 0, 20 and 40. b_objective is glass plus objective merged once. b_cache is a scratch
	 * slot, recycled after each piece is drawn.
	 */
	Bitmap b_back, b_cache, b_zoom, b_zoom_1, b_zoom_2, b_lens, b_glas, b_obj, b_objective;
	Canvas c_back, c_objective, c_zoom, c_zoom_1, c_zoom_2;
	
	boolean mPortret;
	/**
	 * Taken from the default display, not from the surface size passed to onSurfaceChanged.
	 */
	int width_canvas, height_canvas;
	/**
	 * mScale sizes the lens parts (ring, lens, glass, objective, LED, button, base); mScale_case
	 * sizes the case decorations (top and bottom strips, vizor, twist).
	 */
	float mScale = 1f, mScale_case = 1f;
	// pre-scale all from this size
	float width_scale = 800f;
	float mMinSize;

	/**
	 * Both heights come from density-independent sizes, 25 dp and 60 dp, rounded up to whole
	 * pixels.
	 */
	float height_statusbar;
	float height_buttons;

	// calculate center depence on landscape-portret
	float x_center, x_center_landscape_offset, y_center;
	/**
	 * Design-pixel offsets from the lens center, multiplied by mScale before use.
	 */
	final float x_led_offset = 330f, y_led_offset = 80f,
			x_vizor_offset = 32f;
	float x_led, y_led, x_vizor, x_vizor_cache,x_twist,y_twist, y_vizor, x_down, y_down;

	/**
	 * Lens size factor between 0.5 and 1, recomputed every frame by onLensDraw.
	 */
	float lens_scale=1f;

	// used for rotation survey
	final float delta_strob = 0.5f;
	/**
	 * The ring is drawn rotated by delta_current minus an odd multiple of delta_max, so each
	 * bitmap turns at most 10 degrees either way.
	 */
	final int delta_max = 10;
	final int delta_conts = 5;
	/**
	 * Both start at 50 and change only in steps of 0.5, so delta_current can land exactly on
	 * delta_future.
	 */
	float delta_current = 50f, delta_future = 50f, delta_direction = 0f;

	/**
	 * Integer mirrors of the string preferences; each number selects a drawable in onBitmapLoad.
	 */
	int pref_theme, pref_obj_base, pref_obj_zoom, pref_obj_obj, pref_obj_glass,pref_obj_glass_opacity,
			pref_obj_lens, pref_cam_background, pref_cam_top,
			pref_det_vizor, pref_det_twist, pref_det_button,
			pref_det_led;
	boolean pref_cam_bottom_enable, pref_cam_bevels_enable,
			pref_landscape_offset_enable;
	int pref_scale, pref_case_scale;

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new ScreenCameraEngine();

	}

	/**
	 * Engine that owns the redraw loop and listens for preference changes.
	 */
	private class ScreenCameraEngine extends WallpaperService.Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Gates rescheduling: draw() posts the next frame only while this is true.
		 */
		private boolean mVisible = false;
		/**
		 * Created when the engine is constructed, so each frame runs on that thread's looper.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};

		SharedPreferences pref;

		/**
		 * The listener is registered here and unregistered in onDestroy. The paints are stored on
		 * the service, so a newer engine replaces them.
		 */
		public ScreenCameraEngine() {
			pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			pref.registerOnSharedPreferenceChangeListener(this);
			p_bars = new Paint();
			p_bars.setColor(Color.BLACK);
			p_lens = new Paint();
			p_lens.setFilterBitmap(true);
		}

		/**
		 * Order matters. Preferences are read first, then screen size and center are computed,
		 * then bitmaps are built, because onBitmapLoad picks drawables by preference and places
		 * them using x_center, y_center and the scales.
		 */
		private void onEngineInit() {
			// set parameters for defalul boundaries
			mScale = 1f;
			mScale_case = mScale;
			// The key "zero" matches no preference, so only the initall path runs: every value
			// except the theme is reread, and reinit=false leaves the rebuild flag alone.
			onPreferencesInit(pref, "zero", false, true);
			// find boundaries and center depence on orientations

			Resources r = getResources();
			Display d = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			width_canvas = d.getWidth();
			height_canvas = d.getHeight();
			// Example: at density 2.0 the status bar is ceil(50) = 50 px and the button strip 120
			// px.
			height_statusbar = (int) Math.ceil(25 * r.getDisplayMetrics().density);
			height_buttons = (int) Math.ceil(60 * r.getDisplayMetrics().density);
			// A square display counts as landscape, so mMinSize falls back to the height.
			if (width_canvas < height_canvas) {
				mPortret = true;
				mMinSize = width_canvas;
			} else {
				mPortret = false;
				mMinSize = height_canvas;
			}

			// pre-scale all elements
			mScale = mMinSize / width_scale;
			mScale_case = mScale;

			// Option 2 shrinks to 70 % and option 1 to 86 %; 0 or any other value keeps full size.
			if (pref_scale == 2)
				mScale *= 0.7;
			else if (pref_scale == 1)
				mScale *= 0.86;
			if (pref_case_scale == 2)
				mScale_case *= 0.7;
			else if (pref_case_scale == 1)
				mScale_case *= 0.86;

			x_center = width_canvas / 2f;
			// Center sits midway in the area below the status bar: height 1280 with a 50 px bar
			// gives 50 + 615 = 665.
			y_center = height_statusbar
					+ (height_canvas - height_statusbar) / 2f;
			x_twist=0;
			// The twist piece is pinned to the left edge just under the status bar.
			y_twist=height_statusbar;
			// shift the center in landscape when the offset is enabled
			if (!mPortret & pref_landscape_offset_enable) {
				x_center_landscape_offset = (width_canvas - height_canvas) / 4f;
				x_center += x_center_landscape_offset;
			}
			// The LED is placed 330 design px left of and 80 above the lens center, scaled by
			// mScale.
			x_led = x_center - x_led_offset * mScale;
			y_led = y_center - y_led_offset * mScale;

			// Gets the display size, not the surface size, so the background matches the geometry
			// computed above.
			onBitmapLoad(width_canvas, height_canvas);
			// Cleared last so the onDraw that triggered the rebuild does not rebuild again next
			// frame.
			pref_engine_reinit=false;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming visible starts the loop with one immediate draw. Hiding removes the pending
			// frame, and since mVisible is false, draw() will not post another.
			mVisible = visible;
			if (visible)
				draw();
			else
				mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Runs on every surface change, such as rotation, so orientation-dependent backgrounds
			// and the center are recomputed before the first frame.
			mScreenRect = new Rect(0, 0, width, height);
			onEngineInit();
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible as well as the callback stops draw() from rescheduling once the
			// surface is gone.
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Without this the preference file would keep a listener pointing at a dead engine.
			pref.unregisterOnSharedPreferenceChangeListener(this);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		/**
		 * Lint flags the direct call to the private onDraw below; the annotation silences it.
		 */
		@SuppressLint("WrongCall")
		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas may return null when the surface is not ready. Then nothing is drawn,
				// but the next frame is still scheduled below.
				c = holder.lockCanvas(mScreenRect);
				if (c != null)
					onDraw(c);
			} finally {
				if (c != null)
					try {
						// An IllegalArgumentException from posting is swallowed so that one failed
						// post does not end the loop.
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {
					}
			}
			// Removing before posting keeps at most one frame pending, so extra draw() calls from
			// visibility or surface events do not start parallel loops.
			mHandler.removeCallbacks(mUpdateDisplay);
			if (mVisible)
				mHandler.postDelayed(mUpdateDisplay, 20);
		}

		// generate delta_current, and then draw the zoom ring in dep. of delta_current
		private void onZoomDraw(Canvas c) {
			// New target only once the ring is within 1 of the old one. Direction magnitude is 2.5
			// plus 0 to 4.5 in halves, so 2.5 to 7, with a random sign.
			if ((Math.abs(delta_current - delta_future) <= 1f)) {
				Random rand = new Random();
				delta_direction = 2.5f + Math.abs(rand.nextInt() % 10) * 0.5f;
				if (Math.abs(rand.nextInt() % 2) == 0)
					delta_direction = -delta_direction;
				float delta_cache = delta_future + delta_direction;
				// A step that would leave -0.5..60.5 is reversed. From 58 with +5 the target
				// becomes 53; from 2 with -5 it becomes 7. Targets stay between 0 and 60 in half
				// steps, and so does delta_current.
				if (delta_cache >= 60.5f)
					delta_future -= delta_direction;
				else if (delta_cache <= -0.5f)
					delta_future -= delta_direction;
				else
					delta_future += delta_direction;
			}
			// Half a unit per 20 ms frame, so a 7-unit swing takes 14 frames.
			if ((delta_current < delta_future))
				delta_current += delta_strob;
			else
				delta_current -= delta_strob;
			
			// Three ranges pick a bitmap already turned 0, 20 or 40 degrees, then subtract 10, 30
			// or 50. The ring always appears turned by delta_current - 10 (for example 35 gives 20
			// + 5 = 25), while each call rotates by no more than 10.
			Matrix mZoom = new Matrix();
			if ((delta_current >= 0) & (delta_current <= 20))
			{
				mZoom.setRotate(delta_current - delta_max,
						b_zoom.getWidth() / 2f, b_zoom.getHeight() / 2f);
				// Sizes of b_zoom are used for all three bitmaps; b_zoom_1 and b_zoom_2 are
				// created with the same dimensions.
				mZoom.postTranslate(x_center - b_zoom.getWidth() / 2f, y_center
						- b_zoom.getHeight() / 2f);
				c.drawBitmap(b_zoom, mZoom, p_lens);
			}
			else if ((delta_current >20 ) & (delta_current <= 40))
			{
				mZoom.setRotate(delta_current - delta_max * 3,
						b_zoom.getWidth() / 2f, b_zoom.getHeight() / 2f);
				mZoom.postTranslate(x_center - b_zoom.getWidth() / 2f, y_center
						- b_zoom.getHeight() / 2f);
				c.drawBitmap(b_zoom_1, mZoom, p_lens);
			}
			else
			{
				mZoom.setRotate(delta_current - delta_max * 5,
						b_zoom.getWidth() / 2f, b_zoom.getHeight() / 2f);
				mZoom.postTranslate(x_center - b_zoom.getWidth() / 2f, y_center
						- b_zoom.getHeight() / 2f);
				c.drawBitmap(b_zoom_2, mZoom, p_lens);
			}
		}

		// draw live-lens
		private void onLensDraw(Canvas c) {
			// Position in the ring travel, clamped to 0..1, is mapped on a quarter sine: sin goes
			// from 1 at 0 to 0 at 1. So lens_scale runs 0.5 to 1; delta_current 30 gives 1 - 0.5 *
			// 0.707 ≈ 0.65.
			float scale = delta_current / 60f;
			
			if (scale <= 0)
				scale = 0;
			if (scale >= 1)
				scale = 1f;
			double scale_angle = Math.PI / 2 + scale * Math.PI / 2;
			float scale_cache = (float) Math.sin(scale_angle);
			
			lens_scale = 1 - 0.5f * scale_cache;
			
			// scale the lens around the center
			Rect rect_src = new Rect(0, 0, b_lens.getWidth(),
					b_lens.getHeight());
			float dst_top = y_center - b_lens.getHeight()/2f * lens_scale;
			float dst_left = x_center - b_lens.getWidth()/2f * lens_scale;
			float dst_bottom = y_center + b_lens.getHeight() /2f* lens_scale;
			float dst_right = x_center + b_lens.getWidth() /2f* lens_scale;
			RectF rectf_dst = new RectF(dst_left, dst_top, dst_right,
					dst_bottom);
			c.drawBitmap(b_lens, rect_src, rectf_dst, p_lens);
		}

		/**
		 * Draw order is background, ring, lens, then objective, so the objective covers the moving
		 * parts. The rebuild check comes first so no frame mixes old bitmaps with new settings.
		 */
		private void onDraw(final Canvas c) {
			if (pref_engine_reinit) {
				onEngineInit();}
			c.drawBitmap(b_back, 0, 0, null);
			onZoomDraw(c);
			onLensDraw(c);
			c.drawBitmap(b_objective, x_center-b_objective.getWidth()/2f, y_center-b_objective.getHeight()/2f, null);
		}

		/**
		 * Drops canvases and recycles the shared bitmaps before onBitmapLoad reloads them; b_obj
		 * is recycled at the end of onBitmapLoad instead.
		 */
		private void onClean() 
		{
			if (c_back != null)
				c_back=null;
			if (c_objective !=null)
				c_objective=null;
			if (c_zoom!=null)
				c_zoom=null;
			if (c_zoom_1!=null)
				{c_zoom_1=null;c_zoom_2=null;}
			
			if (b_back != null) {
				b_back.recycle();
				b_back = null;
			}
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			if (b_zoom != null) {
				b_zoom.recycle();
				b_zoom = null;
			}
			if (b_zoom_1 != null) {
				b_zoom_1.recycle();
				b_zoom_1 = null;
			}
			if (b_zoom_2 != null) {
				b_zoom_2.recycle();
				b_zoom_2 = null;
			}
			if (b_lens != null) {
				b_lens.recycle();
				b_lens = null;
			}
			if (b_glas != null) {
				b_glas.recycle();
				b_glas = null;
			}
			if (b_objective!= null) {
				b_objective.recycle();
				b_objective = null;
			}
		}
		
		/**
		 * Paints every static piece once into b_back, in back-to-front order, so each frame needs
		 * only one blit for the whole case. Moving parts are kept as separate bitmaps.
		 */
		private void onBitmapLoad(int width, int height) {
			// clean up
			onClean();
			Resources r = getResources();

			// Options 0, 2 and anything above 2 have portrait and landscape variants; option 1
			// uses one drawable for both.
			if (pref_cam_background == 0) {
				if (mPortret)
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_1_p)
							.copy(Bitmap.Config.ARGB_8888, true);
				else
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_1_l)
							.copy(Bitmap.Config.ARGB_8888, true);
			} else if (pref_cam_background == 1)
				b_back = BitmapFactory.decodeResource(r, R.drawable.b_2_p).copy(Bitmap.Config.ARGB_8888,
						true);
				
			else if (pref_cam_background == 2)
			{
				if (mPortret)
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_7_p)
							.copy(Bitmap.Config.ARGB_8888, true);
				else
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_7_l)
							.copy(Bitmap.Config.ARGB_8888, true);
			}
			else 
			{
				if (mPortret)
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_12_p)
							.copy(Bitmap.Config.ARGB_8888, true);
				else
					b_back = BitmapFactory.decodeResource(r, R.drawable.b_12_l)
							.copy(Bitmap.Config.ARGB_8888, true);
			}
			
			// Stretched to full width and to display height plus status bar and button strip
			// heights, so the bars drawn at the end have background beneath.
			b_back = Bitmap.createScaledBitmap(b_back, width, (int) (height_canvas + height_buttons + height_statusbar), true);
			// c_back stays the target for every piece drawn below.
			c_back=new Canvas(b_back);		
				
			// add gradient upper
			if (pref_cam_top == 0)
				b_cache = BitmapFactory.decodeResource(r, R.drawable.top_1);
			else if (pref_cam_top == 1)
				b_cache = BitmapFactory.decodeResource(r, R.drawable.top_2);
			else
				b_cache = BitmapFactory.decodeResource(r, R.drawable.top_no);
			// Full width, height scaled by the case factor, and placed just under the status bar.
			b_cache = Bitmap.createScaledBitmap(b_cache, width,			
					(int) (b_cache.getHeight() * mScale_case), true);
			c_back.drawBitmap(b_cache, 0, 0+height_statusbar, null);
			
			// Vizor anchor: 32 case-scaled px in from the right edge and 120 case-scaled px below
			// the status bar; finished below once the vizor size is known.
			x_vizor_cache = width_canvas - x_vizor_offset * mScale_case;
			y_vizor = height_statusbar + (240 * mScale_case / 2f);
			b_cache.recycle();
			b_cache = null;

			// add gradient down
			if (pref_cam_top == 0)
				b_cache = BitmapFactory.decodeResource(r, R.drawable.down_1);
			else if (pref_cam_top == 1)
				b_cache = BitmapFactory.decodeResource(r, R.drawable.down_2);
			else
				b_cache = BitmapFactory.decodeResource(r, R.drawable.down_no);
			b_cache = Bitmap.createScaledBitmap(b_cache, width,
					(int) (b_cache.getHeight() * mScale_case), true);
			// Bottom strip sits flush with the bottom of the passed height; the position is
			// computed even when the strip is not drawn.
			y_down = height - b_cache.getHeight();
			x_down = 0;

			
			if (pref_cam_bottom_enable) {
				c_back.drawBitmap(b_cache, x_down, y_down, null);
			}
			// clean up
			b_cache.recycle();
			b_cache = null;


			// pre-calculate bevels
			if (pref_cam_bevels_enable) {
				Paint p_bevels = new Paint();
				p_bevels.setAntiAlias(true);
				p_bevels.setFilterBitmap(true);
				// left
				p_bevels.setShader(null);
				// Gradient across status-bar width with null positions, so the six colors are
				// evenly spaced: opaque black at the edge, fading to clear by mid-width.
				p_bevels.setShader(new LinearGradient(0, 0, height_statusbar, 0,
						new int[] { 0xff000000, 0xaa000000, 0x22000000, 0x00000000, 0x00000000, 0x00000000 },
						null, Shader.TileMode.CLAMP));
				c_back.drawRect(0, 0, height_statusbar, height_canvas + height_statusbar, p_bevels);

				// right
				p_bevels.setShader(null);
				// Mirror of the left bevel at the right edge.
				p_bevels.setShader(new LinearGradient(width-height_statusbar, 0,width, 0,
						new int[] {0x00000000, 0x00000000, 0x00000000,  0x22000000, 0xaa000000, 0xff000000 },
						null, Shader.TileMode.CLAMP));
				c_back.drawRect(width_canvas-height_statusbar, 0, width, height_canvas+height_statusbar, p_bevels);
				
			}

			// load stated detalies
				if (pref_det_vizor == 0)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.vizo_1);
				else
					b_cache = BitmapFactory.decodeResource(r, R.drawable.vizo_no);
			
				// Vizor is sized by the case factor, then right-aligned to x_vizor_cache and
				// vertically centered on the earlier y_vizor.
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale_case),
						(int) (b_cache.getHeight() * mScale_case), true);
				
				x_vizor = x_vizor_cache - b_cache.getWidth();
				y_vizor = y_vizor - (b_cache.getHeight() / 2f);
				c_back.drawBitmap(b_cache, x_vizor, y_vizor, null);
				
				// clean up
				b_cache.recycle();
				b_cache = null;
				
				
				if (pref_det_twist == 0)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.twist_1);
				else if (pref_det_twist == 1)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.twist_2);
				else
					b_cache = BitmapFactory.decodeResource(r, R.drawable.twist_no);
				
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale_case),
						(int) (b_cache.getHeight() * mScale_case), true);
				
				y_down = height - b_cache.getHeight();
				x_down = 0;
				// Twist is drawn at the fixed top-left spot set in onEngineInit.
				c_back.drawBitmap(b_cache, x_twist, y_twist, null);
				// clean up
				b_cache.recycle();
				b_cache = null;

				if (pref_det_led == 0)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.led_1);
				else if (pref_det_led == 1)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.led_2);
				else
					b_cache = BitmapFactory.decodeResource(r, R.drawable.led_no);
			
				// LED, button and base use mScale rather than mScale_case, so they keep pace with
				// the lens size options.
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale),
						(int) (b_cache.getHeight() * mScale), true);
				
				c_back.drawBitmap(b_cache, x_led - b_cache.getWidth()/2f, y_led - b_cache.getHeight()/2f, null);

				// clean up
				b_cache.recycle();
				b_cache = null;

				if (pref_det_button == 0)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.btn_1);
				else if (pref_det_button == 1)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.btn_2);
				else
					b_cache = BitmapFactory.decodeResource(r, R.drawable.btn_no);
				
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale),
						(int) (b_cache.getHeight() * mScale), true);
				// Button and base are centered on the lens center and lie under the ring and lens
				// drawn each frame.
				c_back.drawBitmap(b_cache, x_center -b_cache.getWidth()/2f, y_center-b_cache.getHeight()/2f, null);
				
				// clean up
				b_cache.recycle();
				b_cache = null;

				// all images loading
				if (pref_obj_base == 0)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.base_1);
				else if (pref_obj_base == 1)
					b_cache = BitmapFactory.decodeResource(r, R.drawable.base_2);
				else
					b_cache = BitmapFactory.decodeResource(r, R.drawable.base_no);
			
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale),
						(int) (b_cache.getHeight() * mScale), true);
				c_back.drawBitmap(b_cache, x_center -b_cache.getWidth()/2f, y_center - b_cache.getHeight()/2f, null);
				// clean up
				b_cache.recycle();
				b_cache = null;

				// Ring and objective are only decoded here; they are scaled with the glass and
				// lens below.
				if (pref_obj_zoom == 0)
					b_zoom = BitmapFactory.decodeResource(r, R.drawable.zoom_1);
				else
					b_zoom = BitmapFactory.decodeResource(r, R.drawable.zoom_2);
				if (pref_obj_obj == 0)
					b_obj = BitmapFactory.decodeResource(r, R.drawable.obj_1);
				else
					b_obj = BitmapFactory.decodeResource(r, R.drawable.obj_2);

				// Values 0 to 22 select a glass variant; any other value falls through to
				// glas_6_3.
				if (pref_obj_glass == 0)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_1);
				else if (pref_obj_glass == 1)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_1_1);
				else if (pref_obj_glass == 2)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_1_2);
				else if (pref_obj_glass == 3)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_1_3);
				else if (pref_obj_glass == 4)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_2);
				else if (pref_obj_glass == 5)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_2_1);
				else if (pref_obj_glass == 6)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_2_2);
				else if (pref_obj_glass == 7)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_2_3);
				else if (pref_obj_glass == 8)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_3);
				else if (pref_obj_glass == 9)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_3_1);
				else if (pref_obj_glass == 10)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_3_2);
				else if (pref_obj_glass == 11)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_3_3);
				else if (pref_obj_glass == 12)	
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_4);
				else if(pref_obj_glass == 13)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_4_1);
				else if (pref_obj_glass == 14)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_4_2);
				else if (pref_obj_glass == 15)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_4_3);
				else if (pref_obj_glass == 16)	
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_5);
				else if(pref_obj_glass == 17)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_5_1);
				else if (pref_obj_glass == 18)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_5_2);
				else if (pref_obj_glass == 19)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_5_3);
				else if (pref_obj_glass == 20)	
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_6);
				else if(pref_obj_glass == 21)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_6_1);
				else if (pref_obj_glass == 22)
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_6_2);
				else
					b_glas = BitmapFactory.decodeResource(r, R.drawable.glas_6_3);
						
				
				// glass opacity
				Paint p_glas = new Paint();
				// Opacity options 0 to 4 map to alpha 255, 200, 150, 100 and 0; other values keep
				// 255.
				int glass_alpha = 255;
				
				
				if (pref_obj_glass_opacity == 0)
					glass_alpha = 255;
				else if (pref_obj_glass_opacity == 1)
					glass_alpha = 200;
				else if (pref_obj_glass_opacity == 2)
					glass_alpha = 150;
				else if (pref_obj_glass_opacity == 3)
					glass_alpha = 100;
				else if (pref_obj_glass_opacity == 4)
					glass_alpha = 0;	
				p_glas.setAlpha(glass_alpha);
				
				
				// load bitmaps and scales if exсists
				b_lens = BitmapFactory.decodeResource(r, R.drawable.lens_1);			
				// Skipped when mScale is exactly 1, leaving the decoded sizes as they are.
				if (mScale != 1f) {
					b_zoom = Bitmap.createScaledBitmap(b_zoom,
							(int) (b_zoom.getWidth() * mScale),
							(int) (b_zoom.getHeight() * mScale), true);

					b_lens = Bitmap.createScaledBitmap(b_lens,
							(int) (b_lens.getWidth() * mScale),
							(int) (b_lens.getHeight() * mScale), true);
					b_glas = Bitmap.createScaledBitmap(b_glas,
							(int) (b_glas.getWidth() * mScale),
							(int) (b_glas.getHeight() * mScale), true);
					b_obj = Bitmap.createScaledBitmap(b_obj,
							(int) (b_obj.getWidth() * mScale),
							(int) (b_obj.getHeight() * mScale), true);
				}
				
				// Objective canvas is sized to the objective. Glass is centered underneath with
				// the chosen alpha, then the objective is drawn on top at the origin, so any glass
				// larger than the objective is cut to its bounds.
				b_objective =Bitmap.createBitmap(b_obj.getWidth(),b_obj.getHeight(), Bitmap.Config.ARGB_8888);
				c_objective=new Canvas(b_objective);
				c_objective.drawBitmap(b_glas, b_objective.getWidth()/2f-b_glas.getWidth()/2f, b_objective.getHeight()/2f-b_glas.getHeight()/2f, p_glas);
				
				c_objective.drawBitmap(b_obj, new Matrix(), null);
               
				// clean up
				b_glas.recycle();
				b_obj.recycle();
				// Requests a collection after the large recycles, before two more ring-sized
				// bitmaps are allocated.
				System.gc();
				//preparing 2 new canvases for twist (speed up)
				b_zoom_1 = Bitmap.createBitmap(b_zoom.getWidth(), b_zoom.getHeight(), Bitmap.Config.ARGB_8888);
				b_zoom_2 = Bitmap.createBitmap(b_zoom.getWidth(), b_zoom.getHeight(), Bitmap.Config.ARGB_8888);
				c_zoom_1=new Canvas(b_zoom_1);
				c_zoom_2=new Canvas(b_zoom_2);
				Matrix mZoom = new Matrix();
				mZoom.setRotate(20,
						b_zoom.getWidth() / 2f, b_zoom.getHeight() / 2f);
				mZoom.postTranslate(
						b_zoom_1.getWidth() / 2f- b_zoom.getWidth()/2f,
						b_zoom_1.getHeight() / 2f-b_zoom.getHeight()/2f);
				c_zoom_1.drawBitmap(b_zoom,mZoom,p_lens);
				Matrix mZoom_1 = new Matrix();
				mZoom_1.setRotate(40,
						b_zoom.getWidth() / 2f, b_zoom.getHeight() / 2f);
				mZoom.postTranslate(
						b_zoom_2.getWidth() / 2f- b_zoom.getWidth()/2f, 
						b_zoom_2.getHeight() / 2f-b_zoom.getHeight()/2f);
				c_zoom_2.drawBitmap(b_zoom,mZoom_1,p_lens);
			
				// Black bars over the status bar and below the display are drawn last, covering
				// any piece that reaches into them.
				c_back.drawRect(0, 0, width_canvas, height_statusbar,p_bars);
				c_back.drawRect(0, height_canvas, width_canvas, height_canvas+height_buttons,p_bars);
				}

		/**
		 * Writes a whole preset of string values: theme 0 sets everything to the first variant,
		 * any other theme sets the second set (glass "6"). Each key the commit changes is passed
		 * to registered listeners, which route it through onPreferencesInit and raise the rebuild
		 * flag.
		 */
		private void onThemeSet(int mTheme)
		{
			SharedPreferences pref = getSharedPreferences(
					PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			if (mTheme==0)
			{	
				editor.putString(PREF_OBJ_BASE, "0");
				editor.putString(PREF_OBJ_ZOOM, "0");
				editor.putString(PREF_OBJ_OBJ, "0");
				editor.putString(PREF_OBJ_GLASS, "0");
				editor.putString(PREF_OBJ_LENS, "0");
				editor.putString(PREF_CAM_BACKGROUND, "0");
				editor.putString(PREF_CAM_TOP, "0");
				editor.putString(PREF_DET_VIZOR, "0");
				editor.putString(PREF_DET_TWIST, "0");
				editor.putString(PREF_DET_BUTTON, "0");
				editor.putString(PREF_DET_LED, "0");
			}
			else
			{	editor.putString(PREF_OBJ_BASE, "1");
				editor.putString(PREF_OBJ_ZOOM, "1");
				editor.putString(PREF_OBJ_OBJ, "1");
				editor.putString(PREF_OBJ_GLASS, "6");
				editor.putString(PREF_OBJ_LENS, "0");
				editor.putString(PREF_CAM_BACKGROUND, "1");
				editor.putString(PREF_CAM_TOP, "1");
				editor.putString(PREF_DET_VIZOR, "0");
				editor.putString(PREF_DET_TWIST, "1");
				editor.putString(PREF_DET_BUTTON, "1");
				editor.putString(PREF_DET_LED, "1");
			}
			editor.commit();
		}
		/**
		 * key picks which value to reread; initall rereads all of them except the theme; reinit
		 * raises pref_engine_reinit for each matched value. A stored string that is not a number
		 * makes Integer.parseInt throw.
		 */
		private void onPreferencesInit(SharedPreferences sharedPreferences, String key,
				boolean reinit, boolean initall)
		{
			// Theme is applied only when its own key changes, never on initall, so engine setup
			// does not overwrite individually chosen parts.
			if ((key.equals(PREF_THEME))) {
				pref_theme = Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));
				onThemeSet(pref_theme);
				if (reinit)
					pref_engine_reinit=true;
			}
			if ((key.equals(PREF_OBJ_BASE)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_BASE, "0");
				pref_obj_base = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_OBJ_ZOOM)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_ZOOM, "0");
				pref_obj_zoom = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_OBJ_OBJ)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_OBJ, "0");
				pref_obj_obj = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_OBJ_GLASS)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_GLASS, "0");
				pref_obj_glass = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}
			if ((key.equals(PREF_OBJ_GLASS_OPACITY)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_GLASS_OPACITY, "0");
				pref_obj_glass_opacity = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}
			if ((key.equals(PREF_OBJ_LENS)) | initall) {
				String key_str = sharedPreferences.getString(PREF_OBJ_LENS, "0");
				pref_obj_lens = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_CAM_BACKGROUND)) | initall) {
				String key_str = sharedPreferences.getString(PREF_CAM_BACKGROUND, "0");
				pref_cam_background = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_CAM_TOP)) | initall) {
				String key_str = sharedPreferences.getString(PREF_CAM_TOP, "0");
				pref_cam_top = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			// Boolean defaults differ: the bottom strip and landscape offset default to on, bevels
			// to off.
			if ((key.equals(PREF_CAM_BOTTOM_ENABLE)) | initall) {
				pref_cam_bottom_enable = sharedPreferences.getBoolean(PREF_CAM_BOTTOM_ENABLE,
						true);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_CAM_BEVELS_ENABLE)) | initall) {
				pref_cam_bevels_enable = sharedPreferences.getBoolean(PREF_CAM_BEVELS_ENABLE,
						false);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_SCALE)) | initall) {
				String key_str = sharedPreferences.getString(PREF_SCALE, "0");
				pref_scale = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_CASE_SCALE)) | initall) {
				String key_str = sharedPreferences.getString(PREF_CASE_SCALE, "0");
				pref_case_scale = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_LANDSCAPE_OFFSET_ENABLE)) | initall) {
				pref_landscape_offset_enable = sharedPreferences.getBoolean(
						PREF_LANDSCAPE_OFFSET_ENABLE, true);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_DET_VIZOR)) | initall) {
				String key_str = sharedPreferences.getString(PREF_DET_VIZOR, "0");
				pref_det_vizor = Integer.parseInt(key_str);
			
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_DET_TWIST)) | initall) {
				String key_str = sharedPreferences.getString(PREF_DET_TWIST, "0");
				pref_det_twist = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_DET_LED)) | initall) {
				String key_str = sharedPreferences.getString(PREF_DET_LED, "0");
				pref_det_led = Integer.parseInt(key_str);
				if (reinit)
					pref_engine_reinit=true;
			}

			if ((key.equals(PREF_DET_BUTTON)) | initall) {
				String key_str = sharedPreferences.getString(PREF_DET_BUTTON, "0");
				pref_det_button = Integer.parseInt(key_str);
	
				if (reinit)
					pref_engine_reinit=true;
			}

		}

		/**
		 * Only the changed key is reread, and the rebuild is deferred to the next onDraw via the
		 * flag, not done inside the callback.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			onPreferencesInit(sharedPreferences, key, true, false);
		}
	}
}
