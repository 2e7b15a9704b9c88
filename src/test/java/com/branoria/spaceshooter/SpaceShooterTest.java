/*
 * Plays the game through GameView's private state: each test starts MainActivity, takes the view
 * it shows, sends touches, advances the main looper in 16 ms frames, and reads or writes fields
 * such as shipX, score, asteroids and bullets by reflection. quiet() empties the asteroid list and
 * sets the last spawn time to Long.MAX_VALUE, so tests that call it first see only the asteroids
 * they place with asteroid(). screen() renders the view and returns the texts it drew, so tests
 * can check the score and game-over messages.
 */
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

	/**
	 * Kept so tests can drive the activity lifecycle, which reaches the view through onPause and
	 * onResume.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GameView view;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// setContentView makes the GameView the only child of the content frame, so index 0 is
		// that view.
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
		assertEquals(view.getWidth() / 2f, shipCentre(), 0.01f);
		float shipBottom = (float) read(view, "shipY") + (float) read(view, "shipH");
		assertTrue(shipBottom < view.getHeight() && shipBottom > view.getHeight() * 0.8f);

		frames(1);
		// Spawns follow the wall clock, so a slow machine may have spawned more than one by now.
		int spawned = asteroids().size();
		assertTrue(spawned > 0);
		// The check expects the interval to start at 700 and shrink by 2 for each spawn, so one
		// spawn leaves 698.
		assertEquals(700L - 2 * spawned, read(view, "asteroidSpawnInterval"));
		Object a = asteroids().get(spawned - 1);
		float cy = (float) read(a, "cy");
		// An asteroid is fully off screen only when its lowest point, centre plus radius, is still
		// above y = 0.
		assertTrue("spawns above the top", cy + (float) read(a, "r") < 0);
		assertTrue(screen().contains("Score: 0\n"));
		frames(5);
		// Holding a reference to the same asteroid shows that it falls on later frames.
		assertTrue((float) read(a, "cy") > cy);
	}

	@Test
	public void steerFollowsFingerAndKeepsShipOnScreen() throws Exception {
		touch(MotionEvent.ACTION_MOVE, 100);
		assertEquals(100f, shipCentre(), 0.01f);
		assertTrue("a move fires nothing", bullets().isEmpty());
		touch(MotionEvent.ACTION_DOWN, 200);
		assertEquals(200f, shipCentre(), 0.01f);
		// A finger past either edge clamps the ship: x = -50 gives shipX 0, and width + 50 puts
		// the ship's right edge on the view's right edge.
		touch(MotionEvent.ACTION_MOVE, -50);
		assertEquals(0f, (float) read(view, "shipX"), 0.01f);
		touch(MotionEvent.ACTION_MOVE, view.getWidth() + 50);
		assertEquals(view.getWidth(), (float) read(view, "shipX") + (float) read(view, "shipW"), 0.01f);
	}

	@Test
	public void bulletThatMeetsAsteroidRemovesBothAndScores() throws Exception {
		// Stops the clock-driven spawns so the only asteroids are the ones placed by hand.
		quiet();
		touch(MotionEvent.ACTION_DOWN, 160);
		Object b = bullets().get(0);
		assertEquals(160f, (float) read(b, "x") + (float) read(b, "w") / 2f, 0.01f);
		// The new bullet's bottom lies on the ship's top edge.
		assertEquals((float) read(view, "shipY"), (float) read(b, "y") + (float) read(b, "h"), 0.01f);
		// With vy 0 this asteroid stays 100 px above the ship, so the bullet must climb to it
		// within six 16 ms frames.
		asteroid(160, (float) read(view, "shipY") - 100, 0);
		frames(6);
		assertEquals(10, read(view, "score"));
		assertTrue(bullets().isEmpty());
		assertTrue(asteroids().isEmpty());
		assertTrue(screen().contains("Score: 10\n"));
	}

	@Test
	public void oneBulletTakesOneAsteroidAndBulletsPastTheTopAreDropped() throws Exception {
		quiet();
		// Two asteroids in one spot: one bullet should remove only one of them, leaving one and
		// scoring 10.
		asteroid(160, (float) read(view, "shipY") - 100, 0);
		asteroid(160, (float) read(view, "shipY") - 100, 0);
		touch(MotionEvent.ACTION_DOWN, 160);
		frames(6);
		assertEquals(10, read(view, "score"));
		assertEquals(1, asteroids().size());
		// At x = 40 the bullet passes well left of the remaining asteroid, which spans x 140 to
		// 180.
		touch(MotionEvent.ACTION_DOWN, 40);
		frames(1);
		assertEquals(1, bullets().size());
		// Thirty more frames carry the bullet past the top, where it is dropped without scoring.
		frames(30);
		assertTrue(bullets().isEmpty());
		assertEquals(10, read(view, "score"));
	}

	@Test
	public void asteroidThatMeetsShipEndsAndFreezesGame() throws Exception {
		Object far = crash();
		float cy = (float) read(far, "cy");
		frames(3);
		// The far asteroid has vy 5, so an unchanged cy shows that updates stop once the game is
		// over.
		assertEquals(cy, (float) read(far, "cy"), 0f);
		String screen = screen();
		assertTrue(screen.contains("GAME OVER\n") && screen.contains("Tap to restart\n"));
	}

	@Test
	public void tapDuringGameOverRestartsWithoutFiring() throws Exception {
		// Fires a bullet first, so the restart has one to clear.
		touch(MotionEvent.ACTION_DOWN, 60);
		crash();
		// A nonzero score makes the reset to 0 visible.
		write(view, "score", 30);
		touch(MotionEvent.ACTION_DOWN, 10);
		assertFalse((boolean) read(view, "gameOver"));
		assertEquals(0, read(view, "score"));
		assertTrue(bullets().isEmpty());
		assertTrue(asteroids().isEmpty());
		assertEquals(view.getWidth() / 2f, shipCentre(), 0.01f);
		frames(1);
		// crash() had set the spawn time to Long.MAX_VALUE, so a spawn one frame after restart
		// shows that the restart resets that clock.
		assertEquals(1, asteroids().size());
		assertTrue(bullets().isEmpty());
	}

	@Test
	public void pauseStopsLoopAndResumeStartsOne() throws Exception {
		quiet();
		Object a = asteroid(50, 50, 1);
		controller.pause();
		frames(10);
		assertEquals(50f, (float) read(a, "cy"), 0f);
		controller.resume();
		// onResume has already resumed the view, so this second call checks that resuming twice
		// does not start a second loop; with vy 1, 20 frames should move about 20 px, under the
		// bound of 30.
		view.resume();
		frames(20);
		float moved = (float) read(a, "cy") - 50;
		assertTrue("one loop, about one step a frame", moved > 0 && moved < 30);
	}

	/** Puts one asteroid far from the ship and one on it, and plays the frame that ends the game. */
	private Object crash() throws Exception {
		quiet();
		Object far = asteroid(50, 50, 5);
		// Centred on the ship's middle, so the first frame registers a hit.
		asteroid(shipCentre(), (float) read(view, "shipY") + (float) read(view, "shipH") / 2f, 5);
		frames(1);
		assertTrue((boolean) read(view, "gameOver"));
		return far;
	}

	/** Clears the asteroids and stops new ones from spawning. */
	private void quiet() throws Exception {
		asteroids().clear();
		write(view, "lastAsteroidSpawn", Long.MAX_VALUE);
	}

	@SuppressWarnings("unchecked")
	private Object asteroid(float cx, float cy, float vy) throws Exception {
		// Asteroid is nested in GameView; its binary name joins the two with '$', and the no-arg
		// constructor is made accessible to build one.
		Constructor<?> c = Class.forName(GameView.class.getName() + "$Asteroid").getDeclaredConstructor();
		c.setAccessible(true);
		Object a = c.newInstance();
		write(a, "cx", cx);
		write(a, "cy", cy);
		write(a, "r", 20f);
		write(a, "vy", vy);
		((List<Object>) asteroids()).add(a);
		return a;
	}

	private void touch(int action, float x) {
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; only x varies,
		// and y stays at 100.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	private float shipCentre() throws Exception {
		return (float) read(view, "shipX") + (float) read(view, "shipW") / 2f;
	}

	private void frames(int n) {
		// Advances the looper's clock 16 ms per frame and runs every message due by then.
		ShadowLooper.idleMainLooper(16L * n, TimeUnit.MILLISECONDS);
	}

	/** Draws the view as the screen shows it and returns the texts it drew, one a line. */
	private String screen() throws Exception {
		StringBuilder texts = new StringBuilder();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The Canvas subclass records each drawText string before it draws it normally, so the
		// picture is unchanged.
		view.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append('\n');
				super.drawText(text, x, y, paint);
			}
		});
		// The path is relative to the working directory, and each call overwrites the last image.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts.toString();
	}

	private List<?> asteroids() throws Exception {
		return (List<?>) read(view, "asteroids");
	}

	private List<?> bullets() throws Exception {
		return (List<?>) read(view, "bullets");
	}

	private static Object read(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	private static void write(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so inherited fields cannot be
		// found here.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
