package com.branoria.spaceshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game from its start: MainActivity under Robolectric, touches on the GameView that it
 * shows, frames on the main looper. Each screen drawn is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceShooterTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GameView view;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startShowsRunningGame() throws Exception {
		assertEquals("Space Shooter", activity.getString(R.string.app_name));
		ApplicationInfo app = activity.getApplicationInfo();
		assertEquals(R.mipmap.ic_launcher, app.icon);
		assertEquals(R.style.Theme_Spaceshooter, app.theme);
		assertNull(activity.getActionBar());
		View content = activity.findViewById(android.R.id.content);
		assertEquals(content.getWidth(), view.getWidth());
		assertEquals(content.getHeight(), view.getHeight());
		assertEquals(view.getWidth() / 2f, (float) read(view, "shipX") + (float) read(view, "shipW") / 2f, 0.01f);
		float shipBottom = (float) read(view, "shipY") + (float) read(view, "shipH");
		assertTrue(shipBottom < view.getHeight() && shipBottom > view.getHeight() * 0.8f);

		frames(1);
		assertEquals(1, asteroids().size());
		Object a = asteroids().get(0);
		float cy = (float) read(a, "cy");
		assertTrue(cy + (float) read(a, "r") <= 0);
		assertEquals(698L, read(view, "asteroidSpawnInterval"));
		assertTrue(screen().contains("Score: 0\n"));
		frames(5);
		assertTrue((float) read(a, "cy") > cy);
	}

	private void frames(int n) {
		ShadowLooper.idleMainLooper(16L * n, TimeUnit.MILLISECONDS);
	}

	/** Draws the view as the screen shows it and returns the texts it drew, one a line. */
	private String screen() throws Exception {
		StringBuilder texts = new StringBuilder();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append('\n');
				super.drawText(text, x, y, paint);
			}
		});
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts.toString();
	}

	private List<?> asteroids() throws Exception {
		return (List<?>) read(view, "asteroids");
	}

	private static Object read(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
