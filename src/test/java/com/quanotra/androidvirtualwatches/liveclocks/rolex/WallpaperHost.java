/*
 * Starts RenderWallpaper's engine in the order the wallpaper system uses: create the engine, allow
 * drawing, attach a surface, then show it. As a Robolectric shadow of Surface, it reports only the
 * engine's surface as valid and hands it canvases that draw onto the shared screen bitmap. The
 * screen bitmap and the engine surface are static, so each start replaces both for the current
 * test.
 */
package com.quanotra.androidvirtualwatches.liveclocks.rolex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the wallpaper system, which starts the engine on a device: it makes the engine,
 * allows it to draw and attaches a surface. Given to Robolectric as a shadow of Surface (native
 * graphics), it also hands the engine's surface a canvas on the bitmap {@link #screen}.
 */
@Implements(Surface.class)
public class WallpaperHost {

	/** What the engine has drawn, when this class shadows Surface. */
	static Bitmap screen;
	/**
	 * The surface whose canvases land on screen, set by start.
	 */
	private static Surface engineSurface;

	@RealObject
	private Surface surface;

	@Implementation
	protected boolean isValid() {
		// Any other surface reports itself invalid.
		return surface == engineSurface;
	}

	@Implementation
	protected Canvas lockCanvas(Rect dirty) {
		Canvas canvas = new Canvas(screen);
		// An empty dirty rectangle means the whole bitmap may be drawn.
		if (!dirty.isEmpty()) {
			canvas.clipRect(dirty);
		}
		return canvas;
	}

	/**
	 * There is nothing to post, because the drawing already sits in screen.
	 */
	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
	}

	/** Starts the wallpaper as the wallpaper system does and shows it. */
	static WallpaperService.Engine start() throws Exception {
		RenderWallpaper service = Robolectric.setupService(RenderWallpaper.class);
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(display);
		// The screen bitmap matches the default display, so the engine lays the clock out for that
		// size.
		screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engineSurface = holder.getSurface();
		// The engine's private drawing flag is set by reflection before any surface callback.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		// The engine is created, given its surface, sized to the display and then shown.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, display.widthPixels, display.heightPixels);
		engine.onVisibilityChanged(true);
		return engine;
	}
}
