/*
 * Runs the wallpaper engine under Robolectric and inspects what it draws through the shadow canvas
 * history. That history is a text trace of drawn bitmaps followed by drawn texts. drawn() is
 * shared with LiveWallpaperSettingsTest, and each call returns only what was drawn since the
 * previous call. The tests cover the parts drawn for every face and background, frame timing per
 * beat rate and while hidden, redraws on setting changes, touch handling, and the restart when
 * bitmap decoding runs out of memory.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.quanotra.androidvirtualwatches.liveclocks.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderWallpaperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences(RenderWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	/** What the engine drew on its surface since the last call: its bitmaps, then its texts. */
	static String drawn(WallpaperService.Engine engine) {
		// The canvas is locked and then posted, so the holder's lock is released before the engine
		// draws again.
		SurfaceHolder holder = engine.getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		ShadowCanvas shadow = Shadow.extract(canvas);
		StringBuilder drawn = new StringBuilder(ShadowCanvas.visualize(canvas));
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			drawn.append("\ntext ").append(shadow.getDrawnTextEvent(i).text);
		}
		// Resetting the history makes the next call return only newer frames. An empty string
		// means nothing was drawn in between.
		shadow.resetCanvasHistory();
		holder.unlockCanvasAndPost(canvas);
		return drawn.toString();
	}

	private static int count(String drawn, String what) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end still counts. "a x
		// b x" split on "x" gives 3 pieces, which counts 2.
		return drawn.split(Pattern.quote(what), -1).length - 1;
	}

	private static List<Float> secondHandAngles(String drawn) {
		List<Float> angles = new ArrayList<Float>();
		// The lazy match takes the first rotate after each second_hand_shadow, giving one angle
		// per frame.
		Matcher m = Pattern.compile("second_hand_shadow .*?rotate ([0-9.]+)").matcher(drawn);
		while (m.find()) {
			angles.add(Float.valueOf(m.group(1)));
		}
		return angles;
	}

	@Test
	public void drawsEveryPartOfTheClockForEachFaceAndBackground() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.start();
		String frame = drawn(engine);
		for (String part : new String[] { "background8", "bezel_submariner_blue_gold", "clockface6",
				"datejust_clock_hour_hand", "datejust_clock_minute_hand", "datejust_clock_second_hand",
				"datejust_clock_hour_hand_shadow", "datejust_clock_minute_hand_shadow", "datejust_clock_second_hand_shadow" }) {
			// The trailing space stops a name from matching a longer name that begins with it,
			// such as clockface6 inside clockface60.
			assertTrue(part + " in " + frame, frame.contains("drawable/" + part + " "));
		}
		// The date text carries today's day of the month.
		assertTrue(frame, frame.contains("text " + Calendar.getInstance().get(Calendar.DATE)));
		// the clock stands at "up", 40 % of the screen's height
		assertTrue(frame, frame.contains("drawable/clockface6 at (60," + (int) (470 * 0.4f - 100) + ")"));

		Resources res = context.getResources();
		for (String face : res.getStringArray(R.array.clockfaces_values)) {
			// commit writes synchronously, so the engine's change listener has redrawn before
			// drawn reads the canvas.
			prefs.edit().putString("clockfaces", face).commit();
			frame = drawn(engine);
			// Each face has its own string-array of part names, and only the listed positions are
			// checked as drawn bitmaps.
			String[] parts = res.getStringArray(res.getIdentifier(face + "_string_settings", "array", context.getPackageName()));
			for (int i : new int[] { 0, 6, 7, 8, 9, 10, 11, 14 }) {
				assertTrue(face + ": " + parts[i] + " in " + frame, frame.contains("drawable/" + parts[i] + " "));
			}
			assertTrue(face, frame.contains("text "));
		}
		for (String background : res.getStringArray(R.array.livewallpaper_background_prefix)) {
			prefs.edit().putString("livewallpaper_background", background).commit();
			frame = drawn(engine);
			assertTrue(background + " in " + frame, frame.contains("drawable/" + background + " "));
		}
	}

	@Test
	public void framesFollowTheBeatRateAndStopWhileHidden() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.start();
		drawn(engine);

		// "one": a frame every 990 ms, the hands ticking from second to second
		ShadowLooper.idleMainLooper(989, TimeUnit.MILLISECONDS);
		assertEquals("", drawn(engine));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		String frame = drawn(engine);
		assertEquals(1, count(frame, "drawable/clockface6 "));
		for (float angle : secondHandAngles(frame)) {
			// Each second is 360 / 60 = 6 degrees, so a ticking hand's angle is always a multiple
			// of 6.
			assertEquals(frame, 0f, angle % 6, 0f);
		}

		// Once hidden, no frame is drawn across five seconds.
		engine.onVisibilityChanged(false);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("", drawn(engine));

		// "eight": shown again, it draws at once and then every 125 ms, the second hand sweeping
		prefs.edit().putString("livewallpaper_automatics", "eight").commit();
		drawn(engine);
		engine.onVisibilityChanged(true);
		Thread.sleep(3);
		ShadowLooper.idleMainLooper(125, TimeUnit.MILLISECONDS);
		frame = drawn(engine);
		// Two faces are drawn: one frame at once on showing, and one after 125 ms.
		assertEquals(frame, 2, count(frame, "drawable/clockface6 "));
		boolean sweeping = false;
		for (float angle : secondHandAngles(frame)) {
			// Any angle off a 6-degree step shows the hand moving between whole seconds.
			sweeping |= angle % 6 != 0;
		}
		assertTrue(frame, sweeping);
	}

	@Test
	public void aSettingsChangeRedrawsTheClock() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.start();
		drawn(engine);
		// The three changes are committed together, and the check only needs the final frame.
		prefs.edit().putString("clockfaces", "clockface3").putBoolean("livewallpaper_show_shadow", false)
				.putBoolean("livewallpaper_show_bezel", false).commit();
		String frame = drawn(engine);
		assertTrue(frame, frame.contains("drawable/clockface3 "));
		assertTrue(frame, frame.contains("drawable/clock_hour_hand_gold "));
		assertFalse(frame, frame.contains("clockface6"));
		assertFalse(frame, frame.contains("_shadow"));
		assertFalse(frame, frame.contains("bezel"));
	}

	@Test
	public void touchesReachTheEngineAndADoubleTapIsSeen() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.start();
		// Reads the private window flags by reflection. A cleared FLAG_NOT_TOUCHABLE means the
		// engine receives touches.
		Field flags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
		flags.setAccessible(true);
		assertEquals(0, flags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The engine reports touches on standard output, which is captured here and restored in
		// finally even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			long t = SystemClock.uptimeMillis();
			engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			assertTrue(printed.toString().contains("PRESSED"));
			assertFalse(printed.toString().contains("DOUBLE TAP"));
			engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			// A second press 150 ms after the first and about 2 px away must count as a double
			// tap.
			engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 102, 101, 0));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("DOUBLE TAP"));
	}

	/** Decoding fails as on a device that has run out of memory. */
	@Implements(BitmapFactory.class)
	public static class OutOfMemoryBitmapFactory {
		@Implementation
		protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
			throw new OutOfMemoryError();
		}
	}

	@Test
	@Config(shadows = OutOfMemoryBitmapFactory.class)
	public void runningOutOfMemoryRestartsTheApp() throws Exception {
		// Creating the engine decodes bitmaps, so the failure is hit here.
		Robolectric.setupService(RenderWallpaper.class).onCreateEngine();
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LiveWallpaperSettings.class.getName(), restart.getComponent().getClassName());
		// NEW_TASK is required to start an activity from a non-activity context.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
