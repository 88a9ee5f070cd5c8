/*
 * Drives the settings activity with Robolectric the way a user would. It taps preference rows,
 * opens list dialogs and picks entries. It then checks both the stored values and the pixels that
 * a running wallpaper draws on WallpaperHost.screen. The helper chain is choose → open → tap, with
 * the main looper idled so that posted work runs. Tests that check rendering start the wallpaper
 * before the activity, so the engine is running when settings change.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quanotra.androidvirtualwatches.liveclocks.R;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every test reads the settings the screen stores from this shared-preferences file.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("livewallpapersettings", Context.MODE_PRIVATE);

	/** Taps the preference's row in the screen's list, as a user does. */
	private static void tap(LiveWallpaperSettings screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		// A position in the root adapter is the list position that performItemClick expects, so
		// the row is found by its key.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (key.equals(((Preference) root.getRootAdapter().getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no row in the screen carries the key.
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list's row and returns the dialog that it opens. */
	private static AlertDialog open(LiveWallpaperSettings screen, String key) {
		tap(screen, key);
		// Idling lets the dialog's posted show work finish before the latest dialog is fetched.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the list's dialog and taps the entry with the given value. */
	private static void choose(LiveWallpaperSettings screen, String key, String value) {
		AlertDialog dialog = open(screen, key);
		// indexOf gives -1 for a value that is not an entry value, and that click would not pick a
		// row.
		int index = Arrays.asList(((ListPreference) screen.findPreference(key)).getEntryValues()).indexOf(value);
		dialog.getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
		// The dialog must be closed, which IconListPreference's click handler does after storing
		// the value.
		assertFalse(dialog.isShowing());
	}

	/** Whether each channel of the colour is within 3 of the expected one. */
	private static boolean near(int expected, int actual) {
		// Shifts 0, 8 and 16 pick blue, green and red, so alpha is never compared. For example,
		// 0x1a against 0x1c differs by 2 and passes.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 3) {
				return false;
			}
		}
		return true;
	}

	private static void assertColour(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
	}

	/** Whether a pixel that the wallpaper drew in the rectangle passes the test. */
	private static boolean anyPixel(int left, int top, int right, int bottom, IntPredicate test) {
		// Scans column by column and stops at the first pixel that matches. Right and bottom are
		// exclusive.
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (test.test(WallpaperHost.screen.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = WallpaperHost.class)
	public void theScreensChoicesReachTheRunningWallpaper() throws Exception {
		// The engine starts first so that it is already running when the screen writes its
		// changes.
		WallpaperHost.start();
		LiveWallpaperSettings screen = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		// Opening the screen shows exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("When changing settings"));
		// Before any choice, the stored face is clockface6.
		assertEquals("clockface6", prefs.getString("clockfaces", null));

		choose(screen, "clockfaces", "clockface3");
		choose(screen, "livewallpaper_background", "background1");
		choose(screen, "livewallpaper_backgroundoverlaycolor", "redoverlay");
		choose(screen, "livewallpaper_handcolor", "blue");
		choose(screen, "livewallpaper_datecolor", "reddatecolor");
		choose(screen, "livewallpaper_placement", "down");
		choose(screen, "livewallpaper_automatics", "eight");
		// the beat rate reaches the engine under this key (RenderWallpaperTest follows it from there)
		assertEquals("eight", prefs.getString("livewallpaper_automatics", null));

		// background1 (1A237E) multiplied by the red overlay (FF6060)
		int background = Color.rgb(0x1a, 0x23 * 0x60 / 255, 0x7e * 0x60 / 255);
		// Worked through: red 0x1a × 0xff / 255 = 0x1a, green 35 × 96 / 255 = 13, blue 126 × 96 /
		// 255 = 47. The tolerance of 3 absorbs rounding in the blend.
		assertColour(background, WallpaperHost.screen.getPixel(2, 2));
		// at "down" the clock's centre stands at 60 % of the height, ringed by the face's bezel (B8860B)
		int middle = (int) (470 * 0.6f);
		// With a 470 px height the centre row is 282. x = 54 lies 106 px left of x = 160, on the
		// bezel ring.
		assertColour(0xb8860b, WallpaperHost.screen.getPixel(160 - 106, middle));
		// all hands meet at the centre, which they cover only in part at some times: gold hands
		// (FFD54F) tinted blue
		assertTrue(anyPixel(160 - 4, middle - 4, 160 + 5, middle + 5, pixel -> near(Color.rgb(0, 0, 0x4f), pixel)));
		// Looks for a strongly red pixel in a 30 × 20 box to the right of the centre, where the
		// red date colour is expected.
		assertTrue(anyPixel(60 + 150, middle - 10, 60 + 180, middle + 10,
				pixel -> Color.red(pixel) > 170 && Color.green(pixel) < 40 && Color.blue(pixel) < 40));

		// Tapping a checkbox row toggles it and stores false, because both options start on.
		tap(screen, "livewallpaper_show_bezel");
		tap(screen, "livewallpaper_show_shadow");
		assertFalse(prefs.getBoolean("livewallpaper_show_bezel", true));
		assertFalse(prefs.getBoolean("livewallpaper_show_shadow", true));
		// With the bezel hidden, the pixel that held the bezel shows only the background.
		assertColour(background, WallpaperHost.screen.getPixel(160 - 106, middle));
	}

	@Test
	public void pickingAFaceInItsDialogRedrawsTheWallpaper() throws Exception {
		// The engine is kept so that RenderWallpaperTest.drawn can read its canvas.
		WallpaperService.Engine engine = WallpaperHost.start();
		LiveWallpaperSettings screen = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		Preference faces = screen.findPreference("clockfaces");
		View row = faces.getView(null, screen.getListView());
		// The row view is built directly, which checks that onBindView set the face icon.
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		AlertDialog dialog = open(screen, "clockfaces");
		ListAdapter rows = dialog.getListView().getAdapter();
		String[] names = context.getResources().getStringArray(R.array.clockfaces);
		assertEquals(names.length, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			View entry = rows.getView(i, null, dialog.getListView());
			TextView text = entry.findViewById(R.id.image_list_view_row_text_view);
			assertEquals(names[i], text.getText().toString());
			assertNotNull(text.getCompoundDrawables()[0]);
			// Only row 6 is checked, because the stored default clockface6 is the seventh entry
			// value.
			assertEquals(i == 6, ((RadioButton) entry.findViewById(R.id.image_list_view_row_radio_button)).isChecked());
		}
		// This call clears the canvas history, so the later call sees only the redraw that the
		// choice causes.
		RenderWallpaperTest.drawn(engine);
		// Row 3 holds clockface3, as the stored value asserted next shows.
		dialog.getListView().performItemClick(null, 3, 3);
		assertFalse(dialog.isShowing());
		assertEquals("clockface3", prefs.getString("clockfaces", null));
		assertTrue(RenderWallpaperTest.drawn(engine).contains("drawable/clockface3 "));
	}

	@Test
	public void goAdFreeOpensTheStorePage() {
		LiveWallpaperSettings screen = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		tap(screen, "go_to_ad_free");
		// Tapping the row starts an activity instead of opening a dialog.
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.quanotra.androidvirtualwatches.liveclocks",
				store.getDataString());
	}

	@Test
	public void theWallpaperPickerOpensTheseSettings() throws Exception {
		// Builds WallpaperInfo from the first wallpaper service's metadata, as the wallpaper
		// picker reads it.
		WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		assertEquals(RenderWallpaper.class.getName(), info.getServiceName());
		assertEquals(LiveWallpaperSettings.class.getName(), info.getSettingsActivity());
	}
}
