/*
 * Draws an analog clock as an Android live wallpaper. The service creates one ClockEngine per
 * wallpaper instance. The engine turns saved preference names into resource arrays and drawables,
 * then paints the background, bezel, face, date and hands onto the wallpaper surface. Each
 * preference change runs onSharedPreferenceChanged, then readSettings, then initFrameParams, which
 * decodes only the bitmaps whose resource changed, paints one full frame and calls renderClock.
 * renderClock reposts itself on mHandler every BPSAutomatic milliseconds while the engine is
 * visible, and each tick redraws only the rectangle around the face, with the hands turned to the
 * current time.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Wallpaper service whose own work is limited to handing out ClockEngine instances; all drawing
 * and timing happens inside the engine.
 */
public class RenderWallpaper extends WallpaperService {

	/**
	 * Name of the preference file each engine opens with MODE_PRIVATE and listens to for changes.
	 */
	public static final String SHARED_PREFS_NAME= "livewallpapersettings";
	/**
	 * Created with no explicit Looper, so it posts to the thread that constructed the service;
	 * each engine schedules its own frame runnable here.
	 */
	private final Handler mHandler = new Handler();

	
	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public Engine onCreateEngine() {
		// A fresh engine per request; its constructor registers its own preference listener and
		// applies the current settings at once.
		return new ClockEngine();
	}

	class ClockEngine extends Engine implements OnSharedPreferenceChangeListener {

		/**
		 * Resource ids of the drawables decoded so far; initFrameParams compares each with the
		 * freshly resolved id to skip decoding an unchanged image, and 0 means the name did not
		 * resolve.
		 */
		private int hour_hand_resourceId;
		private int minute_hand_resourceId;
		private int second_hand_resourceId;
		private int chrono_hand_resourceId;
		private int background_resourceId;
		private int shadow_hour_hand_resourceId;
		private int shadow_minute_hand_resourceId;
		private int shadow_second_hand_resourceId;
		private int shadow_chrono_hand_resourceId;
		private int bezel_submariner_gold_resourceId;
		private int clockface_resourceId;

		/**
		 * Decoded bitmaps that each frame draws; when a resource changes, the old bitmap is
		 * recycled before its replacement is decoded.
		 */
		Bitmap clockface;
		Bitmap clock_hour_hand;
		Bitmap clock_minute_hand;
		Bitmap clock_second_hand;
		Bitmap clock_chrono_hand;
		Bitmap clock_hour_hand_shadow;
		Bitmap clock_minute_hand_shadow;
		Bitmap clock_second_hand_shadow;
		Bitmap clock_chrono_hand_shadow;
		Bitmap bezel_submariner_gold;

		/**
		 * Screen size, read from the default display in initFrameParams rather than from the
		 * onSurfaceChanged arguments.
		 */
		private int width;
		private int height;
		/**
		 * Date position as fractions of the face width, parsed from clocks[1] and clocks[2].
		 */
		private float DateTextxFactor;
		private float DateTextyFactor;
		/**
		 * Pixel width of the decoded face; it also gives the hands' rotation pivot on both axes.
		 */
		private int ClockFaceWidth;
		/**
		 * Vertical centre of the face in screen pixels, a percentage of the screen height.
		 */
		private float middleOfTheClock;

		/**
		 * Paint for the date text; its size and colour are set in initFrameParams.
		 */
		private final Paint paint = new Paint();

		/**
		 * Tinted by colors[1] and used for every hand shadow.
		 */
		private final Paint shadow = new Paint();

		/**
		 * Tinted by the hand colour and used for every hand bitmap.
		 */
		private final Paint myNormalPaint = new Paint();
		/**
		 * Tints the background image with the chosen overlay colour.
		 */
		private Paint myBackgroundOverlayColorPaint = new Paint();

		int myStartSeconds = 0;

		private int milliseconds;
		private int seconds;
		private int minutes;
		private int hours;
		private int date;

		String gallery_key = "livewallpaper_image";

		int DateTextColor = Color.BLACK;

		double DateTextFactor = 0.0775;

		private double minute_rotation;
		private double seconds_rotation;
		private double hour_rotation;
		/**
		 * Delay in milliseconds passed to postDelayed between frames; initFrameParams replaces it
		 * with customAutomatic[0], and the value 990 makes rotateClockParts step the hands in
		 * whole seconds and minutes.
		 */
		private int BPSAutomatic = 900;

		/**
		 * Gates rescheduling in renderClock, so no frame is posted while the wallpaper is hidden.
		 */
		private boolean mVisible;

		private Paint myExtraText = new Paint();

		/**
		 * Matrices kept across frames and reset before each use, so a new rotation never builds on
		 * the previous one.
		 */
		private Matrix minutes_matrix_shadow = new Matrix();
		private Matrix hours_matrix_shadow = new Matrix();
		private Matrix minute_matrix = new Matrix();
		private Matrix hour_matrix = new Matrix();
		private Matrix seconds_matrix = new Matrix();
		private Matrix seconds_matrix_shadow = new Matrix();
		private Matrix background_matrix = new Matrix();

		private Resources myResources;

		private SharedPreferences mPreferences;

		/**
		 * showShadows and showBezel come from preferences; showDate and showSeconds come from
		 * clocks[4] and clocks[5].
		 */
		private boolean showSeconds = true;
		private boolean showBezel = true;
		private boolean showDate = true;
		private boolean showShadows = true;

		/**
		 * Preference values, each used as a name prefix when readSettings looks up resource
		 * arrays.
		 */
		private String clockSelection;
		private String backgroundData;
		private String customHandsColorData;
		private String customBackgroundOverlayColorData;
		private String customDateColorData;
		private String customPlacementData;
		private String customAutomaticData;
		
		/**
		 * colors[0] is the hand tint and colors[1] the shadow tint, both passed to
		 * LightingColorFilter.
		 */
		private int[] colors;
		/**
		 * Index 0 is the face drawable, 1 to 3 are the date factors, 4 and 5 are the date and
		 * seconds flags, and 6 to 14 are the hand, shadow, chrono and bezel drawables.
		 */
		private String[] clocks;
		private String[] backgrounds;
		private int[] customHandColors;
		private int[] customBackgroundOverlayColors;
		private int[] customDateColors;
		private int[] customPlacement;
		private int[] customAutomatic;

		private boolean automatic = false;

		Bitmap pieceOfBackground;
		Bitmap livebackground;
		Bitmap NewBitmap;
		Intent gallery;
		Preference gallery_pref;

		IconListPreference GraphicClockList;
		Bitmap bmOverlay;
		Bitmap decodedBitmap;
		Bitmap templivebackground;
		public Rect r1;
		private boolean RecycleBecauseChanges = false;
		public String[] clocksPrefs;
		private GestureDetector gd;
		private GestureDetector gestureScanner;

		/**
		 * Registers for preference changes and applies the stored values immediately; the null key
		 * only tells the handler that no single key is meant. This runs before
		 * onCreate(SurfaceHolder), so mVisible is still false and renderClock draws without
		 * scheduling a repeat.
		 */
		ClockEngine() {
			super();
			System.out.println("clock engine");

			mPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPreferences.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPreferences, null);

		}

		
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Masking the action strips the pointer-index bits, so a multi-touch event still
			// matches ACTION_DOWN.
			final int action = event.getAction();
	        switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:{
	            System.out.println("PRESSED PRESSED PRESSED");
	        }
	        }
			// gestureScanner is set in onCreate, the same method that enables touch events, so it
			// exists by the time touches arrive.
			gestureScanner.onTouchEvent(event);
			super.onTouchEvent(event);
		}



		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// Touch delivery is off by default for wallpaper engines; enabling it here is what
			// makes onTouchEvent run.
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			gestureScanner = new GestureDetector(RenderWallpaper.this, new GestureListener());

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Removing pending callbacks before renderClock keeps a single frame chain alive, even
			// if the wallpaper turns visible twice in a row.
			mVisible = visible;
			if (visible) {
				mHandler.removeCallbacks(mRenderClock);
				System.out.println("visibility changed - visible");
				renderClock();
			} else {
				System.out.println("visibility changed - invisible");
				mHandler.removeCallbacks(mRenderClock);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// Settings are reread so the layout and the full background frame are redone after any
			// change in surface size or format.
			super.onSurfaceChanged(holder, format, width, height);
			System.out.println("surface changed");
			readSettings();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			System.out.println("surface created");
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			System.out.println("surface destroyed");
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistering stops later preference edits from reaching an engine that has been
			// destroyed.
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			System.out.println("preferences changed");
			clockSelection = prefs.getString("clockfaces", "clockface6");
			backgroundData = prefs.getString("livewallpaper_background","background8");
			showShadows = prefs.getBoolean("livewallpaper_show_shadow", true);
			showBezel = prefs.getBoolean("livewallpaper_show_bezel", true);
			customHandsColorData = prefs.getString(
					"livewallpaper_handcolor", "original");
			customBackgroundOverlayColorData = prefs.getString("livewallpaper_backgroundoverlaycolor", "turquoiseoverlay");
			customDateColorData= prefs.getString("livewallpaper_datecolor", "blackdatecolor");
			customPlacementData= prefs.getString("livewallpaper_placement", "up");
			customAutomaticData= prefs.getString("livewallpaper_automatics", "one");
					readSettings();
		}

		
		/**
		 * Builds a BigDecimal from the exact binary value of the double and sets its scale. For
		 * example, round(93.456, 1, ROUND_HALF_UP) returns 93.5.
		 */
		public double round(double unrounded, int precision, int roundingMode)

		{

		    BigDecimal bd = new BigDecimal(unrounded);
		    BigDecimal rounded = bd.setScale(precision, roundingMode);
		    return rounded.doubleValue();

		}
				
				

		
		/**
		 * Resolves each preference prefix plus "_int_settings" or "_string_settings" to an array
		 * resource id, loads the arrays, then calls initFrameParams. An unmatched name gives id 0,
		 * and loading id 0 throws Resources.NotFoundException.
		 */
		private void readSettings()
		{
			
			System.out.println("read settings");

			myResources = getResources();
			
			int int_settings= myResources.getIdentifier(clockSelection+"_int_settings", "array",getPackageName());
			int hands_color_int= myResources.getIdentifier(customHandsColorData+"_int_settings", "array",getPackageName());
			
			int background_overlay_color_int= myResources.getIdentifier(customBackgroundOverlayColorData+"_int_settings", "array",getPackageName());
			int date_color_int= myResources.getIdentifier(customDateColorData+"_int_settings", "array",getPackageName());
			
			int string_settings = myResources.getIdentifier(
					clockSelection + "_string_settings", "array",
					getPackageName());
			int background_string_settings = myResources.getIdentifier(
					backgroundData + "_string_settings", "array",
					getPackageName());
			int placement_int= myResources.getIdentifier(customPlacementData+"_int_settings", "array",getPackageName());
			int automatic_int= myResources.getIdentifier(customAutomaticData+"_int_settings", "array",getPackageName());
			
			
			colors = myResources.getIntArray(int_settings);
			System.out.println("clocksPrefs="+clocksPrefs);
			clocks = myResources.getStringArray(string_settings);
			backgrounds = myResources
					.getStringArray(background_string_settings);
			
			customHandColors = myResources.getIntArray(hands_color_int);
			customBackgroundOverlayColors = myResources.getIntArray(background_overlay_color_int);
			customDateColors = myResources.getIntArray(date_color_int);
			customPlacement =  myResources.getIntArray(placement_int);
			customAutomatic =  myResources.getIntArray(automatic_int);

			initFrameParams();
		}

		
		/**
		 * Applies the loaded arrays: it decodes changed bitmaps, sets the paints, scales the
		 * background, paints one complete frame, and starts the render loop.
		 */
		void initFrameParams() {
			try {

				System.out.println("initFrameParams 1");

				WindowManager mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display d = mWindowMgr.getDefaultDisplay();

				width = d.getWidth();
				height = d.getHeight();
				
				myExtraText.setColor(Color.WHITE);
				System.out.println("resolution is = " + width + "x" + height);

				// The first entry of the chosen automatic array becomes the frame delay.
				BPSAutomatic = customAutomatic[0];

				// For example, a height of 1280 with customPlacement[0] = 40 puts the face centre
				// at y = 512.
				middleOfTheClock = (height
						* (customPlacement[0] / 100F));

				// Decoding happens only when the resolved id differs from the cached one. If a new
				// name resolves to 0, the cached id becomes 0 but the old bitmap stays in use.
				if (clockface_resourceId != myResources.getIdentifier(
						clocks[0], "drawable",
						"com.quanotra.androidvirtualwatches.liveclocks")) {

					clockface_resourceId = myResources.getIdentifier(clocks[0],
							"drawable",
							"com.quanotra.androidvirtualwatches.liveclocks");
					if (clockface_resourceId != 0) {
						System.out.println("initFrameParams 4 - clockface");

						// The old bitmap is recycled before decoding, so both are not held in
						// memory at once.
						if (clockface != null) {
							clockface.recycle();
						}

						clockface = null;
						// A scale of 0 lets decodeFile compute the sample size from the screen
						// size; ClockFaceWidth is updated only when a new face is decoded.
						clockface = decodeFile(myResources, clockface_resourceId,
								width, height, 0);
						ClockFaceWidth = clockface.getWidth();

					}
				}

				System.out.println("clock_second_hand " + second_hand_resourceId + " = "
						+ myResources.getIdentifier(clocks[6], "drawable",
								"com.quanotra.androidvirtualwatches.liveclocks"));

				// The same compare-recycle-decode pattern repeats for clocks[6] through
				// clocks[13].
				if (second_hand_resourceId != myResources.getIdentifier(
						clocks[6], "drawable",
						"com.quanotra.androidvirtualwatches.liveclocks")) {
					second_hand_resourceId = myResources
							.getIdentifier(
									clocks[6],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (second_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_second_hand");

						if (clock_second_hand != null) {
							clock_second_hand.recycle();
						}

						clock_second_hand = null;
						clock_second_hand = decodeFile(myResources,
								second_hand_resourceId, width, height, 0);

					}
				}

				if (minute_hand_resourceId != myResources.getIdentifier(
						clocks[7], "drawable",
						"com.quanotra.androidvirtualwatches.liveclocks")) {
					minute_hand_resourceId = myResources
							.getIdentifier(
									clocks[7],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (minute_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_minute_hand");

						if (clock_minute_hand != null) {
							clock_minute_hand.recycle();
						}

						clock_minute_hand = null;
						clock_minute_hand = decodeFile(myResources,
								minute_hand_resourceId, width, height, 0);

					}
				}

				if (hour_hand_resourceId != myResources.getIdentifier(clocks[8],
						"drawable",
						"com.quanotra.androidvirtualwatches.liveclocks")) {
					hour_hand_resourceId = myResources
							.getIdentifier(
									clocks[8],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (hour_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_second_hand");

						if (clock_hour_hand != null) {
							clock_hour_hand.recycle();
						}

						clock_hour_hand = null;
						clock_hour_hand = decodeFile(myResources,
								hour_hand_resourceId, width, height, 0);

					}
				}

				if (shadow_second_hand_resourceId != myResources
						.getIdentifier(
								clocks[9],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")) {
					shadow_second_hand_resourceId = myResources
							.getIdentifier(
									clocks[9],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (shadow_second_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_second_hand_shadow");

						if (clock_second_hand_shadow != null) {
							clock_second_hand_shadow.recycle();
						}

						clock_second_hand_shadow = null;
						clock_second_hand_shadow = decodeFile(myResources,
								shadow_second_hand_resourceId, width, height, 0);

					}
				}

				if (shadow_minute_hand_resourceId != myResources
						.getIdentifier(
								clocks[10],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")) {
					shadow_minute_hand_resourceId = myResources
							.getIdentifier(
									clocks[10],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (shadow_minute_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_minute_hand_shadow");

						if (clock_minute_hand_shadow != null) {
							clock_minute_hand_shadow.recycle();
						}

						clock_minute_hand_shadow = null;
						clock_minute_hand_shadow = decodeFile(myResources,
								shadow_minute_hand_resourceId, width, height, 0);

					}
				}

				if (shadow_hour_hand_resourceId != myResources
						.getIdentifier(
								clocks[11],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")) {
					shadow_hour_hand_resourceId = myResources
							.getIdentifier(
									clocks[11],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (shadow_hour_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_hour_hand_shadow");

						if (clock_hour_hand_shadow != null) {
							clock_hour_hand_shadow.recycle();
						}

						clock_hour_hand_shadow = null;
						clock_hour_hand_shadow = decodeFile(myResources,
								shadow_hour_hand_resourceId, width, height, 0);

					}
				}

				if (chrono_hand_resourceId != myResources
						.getIdentifier(
								clocks[12],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")) {
					chrono_hand_resourceId = myResources
							.getIdentifier(
									clocks[12],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (chrono_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_chrono_hand");

						if (clock_chrono_hand != null) {
							clock_chrono_hand.recycle();
						}

						clock_chrono_hand = null;

						// Chrono bitmaps use a fixed sample size of 8, so each dimension is
						// decoded at one eighth.
						clock_chrono_hand = decodeFile(myResources,
								chrono_hand_resourceId, width, height, 8);

					}
				}

				if (shadow_chrono_hand_resourceId != myResources
						.getIdentifier(
								clocks[13],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")) {
					shadow_chrono_hand_resourceId = myResources
							.getIdentifier(
									clocks[13],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (shadow_chrono_hand_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - clock_chrono_hand_shadow");

						if (clock_chrono_hand_shadow != null) {
							clock_chrono_hand_shadow.recycle();
						}

						clock_chrono_hand_shadow = null;

						clock_chrono_hand_shadow = decodeFile(myResources,
								shadow_chrono_hand_resourceId, width, height, 8);

					}
				}

				// The bezel is also decoded when its bitmap is null, and it uses sample size 1,
				// which is full resolution.
				if (bezel_submariner_gold_resourceId != myResources
						.getIdentifier(
								clocks[14],
								"drawable",
								"com.quanotra.androidvirtualwatches.liveclocks")
						|| bezel_submariner_gold == null) {
					bezel_submariner_gold_resourceId = myResources
							.getIdentifier(
									clocks[14],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (bezel_submariner_gold_resourceId != 0) {
						System.out
								.println("initFrameParams 2 - bezel_submariner_gold");

						if (bezel_submariner_gold != null) {
							bezel_submariner_gold.recycle();
						}

						bezel_submariner_gold = null;

						bezel_submariner_gold = decodeFile(myResources,
								bezel_submariner_gold_resourceId, width, height, 1);

					}
				}

				System.out.println("initFrameParams 3.1");
			
				DateTextxFactor=0.182f;
				DateTextyFactor=0.031f;
				DateTextFactor=0.07f;
				
				
				// These entries are parsed with Float.valueOf; a non-numeric entry throws
				// NumberFormatException, which the OutOfMemoryError handler below does not catch.
				DateTextxFactor=Float.valueOf(clocks[1]);
				DateTextyFactor=Float.valueOf(clocks[2]);
				DateTextFactor=Float.valueOf(clocks[3]);

				// Only the exact, case-sensitive string "true" turns the flag on.
				if (clocks[4].compareTo("true") == 0) {
					showDate = true;
				} else {
					showDate = false;
				}

				if (clocks[5].compareTo("true") == 0) {
					showSeconds = true;
				} else {
					showSeconds = false;
				}
				
				System.out.println("initFrameParams 6");
			
			    // A custom hand colour of 0 keeps the face's own tint in colors[0].
			    if(customHandColors[0]!=0)
			     {
			    	colors[0]=customHandColors[0];
			     }
				
				// With an add colour of 0, each RGB channel is multiplied by mul/255. White leaves
				// the bitmap unchanged, while 0xFF808080 roughly halves each channel.
				LightingColorFilter lcf = new LightingColorFilter(
						colors[0], 0);
				myNormalPaint.setColorFilter(lcf);
				myNormalPaint.setAntiAlias(false);
				myNormalPaint.setDither(true);
				myNormalPaint.setFilterBitmap(true);
	
				
				LightingColorFilter lcf2 = new LightingColorFilter(
						colors[1], 0);
				shadow.setColorFilter(lcf2);
							
				
				LightingColorFilter backgroundoverlay = new LightingColorFilter(
						customBackgroundOverlayColors[0], 0);
				myBackgroundOverlayColorPaint.setColorFilter(backgroundoverlay);

			
				// The date's text size is a fraction of the face width. For example, face width 400
				// with factor 0.07 gives 28 px text.
				paint.setColor(customDateColors[0]);
				paint.setStrokeWidth(2);
				paint.setStyle(Style.FILL);
				paint.setAntiAlias(true);
				paint.setTextSize((float) (ClockFaceWidth * DateTextFactor));
				paint.setTextScaleX(1f);
				paint.setTextAlign(Align.CENTER);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				
				// The background uses the same cache check as the clock bitmaps.
				if (background_resourceId != myResources.getIdentifier(
						backgrounds[0], "drawable",
						"com.quanotra.androidvirtualwatches.liveclocks")) {

					background_resourceId = myResources
							.getIdentifier(
									backgrounds[0],
									"drawable",
									"com.quanotra.androidvirtualwatches.liveclocks");
					if (background_resourceId != 0) {
						System.out
								.println("initFrameParams 4 - livebackground");

						if (livebackground != null) {
							livebackground.recycle();
						}

						livebackground = null;
						livebackground = decodeFile(myResources,
								background_resourceId, width, height, 0);

					}
				}

				// scale the background to fill the screen
				float scalex = width / (float) livebackground.getWidth();
				// For example, a 720x1280 screen and a 360x640 image give a 2x scale on both axes;
				// the aspect ratio is not preserved when the two ratios differ.
				float scaley = height / (float) livebackground.getHeight();

				background_matrix.reset();
				background_matrix.postScale(scalex, scaley);

				System.out.println("initFrameParams 8");

				// rotateClockParts locks only the face rectangle, so this full-surface pass is
				// what paints the rest of the screen. The null check covers a surface that cannot
				// be locked yet.
				SurfaceHolder holder2 = getSurfaceHolder();
				Canvas c2 = null;
				try {
					c2 = holder2.lockCanvas();
					if (c2 != null) {
							
							 c2.drawBitmap(livebackground, background_matrix, myBackgroundOverlayColorPaint);

							if (showBezel == true) {
								c2.save();
								// Centres the bezel horizontally and on middleOfTheClock; save and
								// restore keep the face translation below measured from the
								// origin.
								c2.translate((width / 2)
										- (bezel_submariner_gold.getWidth() / 2),
										  middleOfTheClock - (bezel_submariner_gold
														.getHeight() / 2));
								c2.drawBitmap(bezel_submariner_gold, 0, 0, null);
								c2.restore();
							}

							c2.translate((width/2 ) - (ClockFaceWidth / 2),
									  middleOfTheClock - (clockface.getHeight() / 2));

							c2.drawBitmap(clockface, 0, 0, null);
							System.out.println("BACKGROUND created");
						
					}
				} finally {
					// Unlocking in finally releases the canvas even if drawing throws; an
					// IllegalArgumentException from the unlock is ignored.
					if (c2 != null) {
						try {
							holder2.unlockCanvasAndPost(c2);
						} catch (IllegalArgumentException e) {
						}
					}
				}
								
				System.out.println("initFrameParams 9");

				// Starts the frame loop, or only draws once if the engine is not yet visible.
				renderClock();
			} catch (java.lang.OutOfMemoryError e) {
				// On running out of memory while decoding, the package's launch activity is
				// started with CLEAR_TOP.
				System.out.println("OUT OF MEMORY");
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

		}

		/* Resizes image to desired size */
		public Bitmap getResizedBitmap(Bitmap bm, int newHeight,
				int newWidth) {
			// Parameters come in height-then-width order. For example, a 200x100 bitmap with
			// newHeight 50 and newWidth 100 is scaled by 0.5 on both axes to 100x50.
			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();

			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);

			return resizedBitmap;
		}

		/*
		 * Draws the background with the given matrix and paint, then the bezel
		 * and clock face on top of it
		 */
		private Bitmap overlay(Bitmap bmp1, int width, int height,
				Matrix matrix, Paint xpaint) {

			bmOverlay = null;

			// The scaled copy sets the output size, and the background is then drawn over it
			// through the given matrix.
			bmOverlay = Bitmap.createScaledBitmap(bmp1, width, height, false);

			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, matrix, xpaint);

			if (showBezel == true) {
				canvas.save();
				canvas.translate((width / 2)
						- (bezel_submariner_gold.getWidth() / 2),
						  middleOfTheClock - (bezel_submariner_gold
								.getHeight() / 2));
				canvas.drawBitmap(bezel_submariner_gold, 0, 0, null);
				canvas.restore();
			}

			// Places the face at the same screen position the other drawing paths use.
			canvas.translate((width / 2) - (ClockFaceWidth / 2),
					  middleOfTheClock - (clockface.getHeight() / 2));

			canvas.drawBitmap(clockface, 0, 0, null);

			return bmOverlay;
		}

		/**
		 * Returns a subsample factor from the bounds in options. For example, a 1600x1200 image
		 * with a 720x1280 target is wider than tall, so the result is round(1200/1280) = 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    // The factor stays at 1 unless at least one dimension exceeds the target, so images
		    // are only ever shrunk.
		    if (height > reqHeight || width > reqWidth) {
		        // The shorter side's ratio is used, so that side stays near its target. The
		        // rounded result can be 0, which the decoder treats like 1.
		        if (width > height) {
		        	inSampleSize = Math.round((float)height / (float)reqHeight);
		        } else {
		        	inSampleSize = Math.round((float)width / (float)reqWidth);
		        }
		    }
		    return inSampleSize;
		}
		
		
		/* Decodes image and scales it to save memory */
		private Bitmap decodeFile(Resources res, int id, int width, int heigth, int myScale) {
			
	        // A bounds-only pass fills outWidth and outHeight without allocating pixels, and
	        // calculateInSampleSize needs these values.
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(res, id, o);

	        // a non-zero myScale overrides the computed sample size
	        int scale = calculateInSampleSize(o, width, heigth);
	        		
			if(myScale!=0) scale = myScale;
			
	        // A 16 KB scratch buffer the decoder uses while reading the resource.
	        byte[] buffer= new byte[0x4000];
            o.inSampleSize = scale;
            o.inTempStorage= buffer;
            o.inPreferredConfig= Bitmap.Config.ARGB_8888;  // this requests 32 Bits per pixel
            o.inPurgeable = true;
            // Turning bounds-only mode off makes the second decodeResource call return real
            // pixels.
            o.inJustDecodeBounds = false;
			// Requests garbage collection right before the large pixel allocation.
			System.gc();
	        return BitmapFactory.decodeResource(res, id, o);
	    }
	        	

		

		/* animation timer - schedules the next frame and draws the clock */
		void renderClock() {

			// Clearing any pending post first leaves at most one scheduled frame, however many
			// callers reach this method.
			mHandler.removeCallbacks(mRenderClock);
			if (mVisible) {
				// The next frame is posted before drawing, so the interval is counted from the
				// start of this frame.
				mHandler.postDelayed(mRenderClock, BPSAutomatic);
			}

			rotateClockParts();
		}

		
		/**
		 * The same instance is posted and removed, so removeCallbacks can find it.
		 */
		private final Runnable mRenderClock = new Runnable() {
			public void run() {
				renderClock();
			}
		};

		/**
		 * Turns the current time into hand angles and redraws the face area: background, bezel,
		 * face, date, then each shadow and hand.
		 */
		void rotateClockParts() {
			Calendar cal = Calendar.getInstance();

			milliseconds= cal.get(Calendar.MILLISECOND);
			seconds = cal.get(Calendar.SECOND);

			minutes = cal.get(Calendar.MINUTE);
			// Calendar.HOUR runs from 0 to 11, so hours * 30 ranges from 0 to 330 degrees.
			hours = cal.get(Calendar.HOUR);
			date = cal.get(Calendar.DATE);

			// Six degrees per second and per minute; these whole-step values remain only when
			// BPSAutomatic is 990.
			seconds_rotation = seconds * 6;
			minute_rotation = minutes * 6;
			
			// smooth (sweeping) hands unless the ticking mode is selected
			if (BPSAutomatic != 990){
				// For example, 15 s and 500 ms give 90 + 3 = 93 degrees.
				seconds_rotation = seconds * 6 + (milliseconds*0.006);
				// seconds/10 uses integer division. For example, 20 min 45 s gives 120 + 4 = 124
				// degrees.
				minute_rotation = minutes * 6 + (seconds/10);	
			}
			
			// For example, 3 h 50 min gives 90 + 25 = 115 degrees, since minutes/2 also truncates.
			hour_rotation = (hours * 30) + (minutes / 2);

			minute_matrix.reset();
			hour_matrix.reset();
			seconds_matrix.reset();
			

			SurfaceHolder holder = getSurfaceHolder();
			// The rectangle around the face in screen pixels. For example, a 720-wide screen, a
			// 400x400 face and a centre at 512 give (160, 312, 560, 712).
			r1 = new Rect((width / 2) - (ClockFaceWidth / 2), (int)middleOfTheClock - (clockface.getHeight() / 2),
					(width / 2) + (ClockFaceWidth / 2), (int)middleOfTheClock + (clockface.getHeight() / 2));
			Canvas c = null;

			try {
				// Locking only this rectangle limits the redraw to the face area; clipRect with
				// REPLACE then confines drawing to it, and the black fill clears it.
				c = holder.lockCanvas(r1);
				
				
				if (c != null) {
					

					c.clipRect(r1, Op.REPLACE);
					
					
					c.drawColor(Color.BLACK);

					c.save();
					// The background is drawn with the same matrix as the full frame, so the
					// redrawn patch lines up with the pixels around it.
					c.drawBitmap(livebackground, background_matrix, myBackgroundOverlayColorPaint);
				
					if (showBezel == true) {
						c.save();
						c.translate((width / 2)- (bezel_submariner_gold.getWidth() / 2),
								    
								middleOfTheClock - (bezel_submariner_gold.getHeight()/ 2));
						c.drawBitmap(bezel_submariner_gold, 0, 0, null);
						c.translate(
								-((width / 2)- (bezel_submariner_gold.getWidth() / 2)),
								-(middleOfTheClock - (bezel_submariner_gold.getHeight()/ 2)));

						c.restore();
					}
					
					// The face origin becomes the coordinate origin so the face bitmap can be
					// drawn at 0,0.
					c.translate((width / 2) - (ClockFaceWidth / 2), middleOfTheClock- (clockface.getHeight() / 2));

					c.drawBitmap(clockface, 0, 0, null);
					c.restore();
					// After restore, the same translation is applied again, so the date and hands
					// are drawn in face coordinates.
					c.translate((width / 2) - (ClockFaceWidth / 2), middleOfTheClock- (clockface.getHeight() / 2));

					if (showDate) {
						// For example, a 400 px face with factors 0.182 and 0.031 puts the date at
						// x = 327.2, y = 212.4.
						c.drawText(String.valueOf(date), ClockFaceWidth
								- (DateTextxFactor * ClockFaceWidth),
								(ClockFaceWidth / 2)
								+ (DateTextyFactor * ClockFaceWidth), paint);
					}

					if (showShadows) {
						seconds_matrix_shadow.reset();
						minutes_matrix_shadow.reset();
						hours_matrix_shadow.reset();
						
						// The offset is applied after the rotation, so each shadow shifts the same
						// screen direction at any hand angle.
						minutes_matrix_shadow.postRotate((float) minute_rotation,ClockFaceWidth / 2, ClockFaceWidth / 2);
						minutes_matrix_shadow.postTranslate(4, 4);
						hours_matrix_shadow.postRotate((float)hour_rotation, ClockFaceWidth / 2,ClockFaceWidth / 2);
						hours_matrix_shadow.postTranslate(2,2);
					
					}
					{

						minute_matrix.postRotate((float) minute_rotation,
								ClockFaceWidth / 2, ClockFaceWidth / 2);
						hour_matrix.postRotate((float)hour_rotation, ClockFaceWidth / 2, ClockFaceWidth / 2);
					}
					
					if (showShadows) {

						// Each shadow is drawn just before its hand, and the hands go hour,
						// minute, then second, so the second hand ends on top.
						c.drawBitmap(clock_hour_hand_shadow, hours_matrix_shadow,
								shadow);

					}
					c.drawBitmap(clock_hour_hand, hour_matrix, myNormalPaint);

					
					if (showShadows) {
						c.drawBitmap(clock_minute_hand_shadow, minutes_matrix_shadow,
								shadow);
					}
					c.drawBitmap(clock_minute_hand, minute_matrix, myNormalPaint);

					if (showSeconds) {
						
						// The hand angle is rounded to one decimal, while its shadow below uses
						// the unrounded angle.
						seconds_matrix.postRotate((float) round(seconds_rotation,1, BigDecimal.ROUND_HALF_UP), ClockFaceWidth / 2,
								ClockFaceWidth / 2);
							
						if (showShadows) {

							seconds_matrix_shadow.postRotate((float)(seconds_rotation), ClockFaceWidth /2 , ClockFaceWidth /2);
							seconds_matrix_shadow.postTranslate(5, 5);

							c.drawBitmap(clock_second_hand_shadow,seconds_matrix_shadow, shadow);

						}
						c.drawBitmap(clock_second_hand, seconds_matrix, myNormalPaint);

					}
				}
			} finally {
				if (c != null) {
					try {
						// The canvas is posted in finally so the surface is released even if
						// drawing throws.
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {

					}
				}
			}

		}

		/**
		 * Receives gestures that gestureScanner detects from the engine's touch events.
		 */
		private class GestureListener extends GestureDetector.SimpleOnGestureListener
    	{
    	
    		@Override
    		public boolean onDown (MotionEvent e)
    		{
    			// Returning true marks the down event as handled by this listener.
    			return true;
    		}
    	
    		@Override
    		public boolean onDoubleTap (MotionEvent e)
    		{
    			// A double tap is only logged.
    			System.out.println("DOUBLE TAP");
    	        
    			return true;
    		}

    	
    	}


	}

}
