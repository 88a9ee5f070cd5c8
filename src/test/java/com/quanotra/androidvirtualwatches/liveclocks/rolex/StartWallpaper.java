/*
 * Runs the wallpaper through WallpaperHost and the settings activity through Robolectric, then
 * saves a PNG of each under target/. The wallpaper is captured from the shared screen bitmap. The
 * settings screen is captured by drawing its decor view onto a new bitmap.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the wallpaper and its settings screen as the wallpaper system and the launcher
 * would, and writes a screenshot of each under target/. Run it with
 * mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.class)
public class StartWallpaper {

	@Test
	public void start() throws Exception {
		WallpaperHost.start();
		// Three seconds of main-looper time let the engine draw several frames onto the screen
		// bitmap.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		save(WallpaperHost.screen, "wallpaper.png");

		View settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get()
				.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which setup has already laid out.
		Bitmap screen = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
		settings.draw(new Canvas(screen));
		save(screen, "settings.png");
	}

	private static void save(Bitmap bitmap, String name) throws Exception {
		File file = new File("target", name);
		// The target directory must already exist, or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
