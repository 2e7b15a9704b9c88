package com.branoria.spaceshooter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Space shooter: - Asteroids spawn at top and fall down. - The ship follows the
 * finger horizontally and fires a bullet on touch down. - When a bullet hits an
 * asteroid, both are removed and the score goes up. - The game ends when an
 * asteroid hits the ship.
 */
public class GameView extends View implements Runnable {

	private static final int FPS = 60;
	private static final long FRAME_TIME_MS = 1000 / FPS;

	// Screen & surface
	private int width, height;
	private boolean running = true;
	private boolean gameOver = false;
	private final Random rng = new Random();

	// Ship position (drawn as a triangle)
	private float shipX, shipY, shipW, shipH;
	private float shipSpeed = 12f;

	// Entities
	private final List<Bullet> bullets = new ArrayList<>();
	private final List<Asteroid> asteroids = new ArrayList<>();

	// Timers
	private long lastAsteroidSpawn = 0L;
	private long asteroidSpawnInterval = 700L; // will get faster over time
	private int score = 0;

	// Paints
	private final Paint bgPaint = new Paint();
	private final Paint shipPaint = new Paint();
	private final Paint bulletPaint = new Paint();
	private final Paint asteroidPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint subTextPaint = new Paint();

	// Game loop
	private final Runnable ticker = this;

	public GameView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);

		bgPaint.setColor(Color.rgb(10, 10, 25));
		shipPaint.setColor(Color.CYAN);
		bulletPaint.setColor(Color.WHITE);
		asteroidPaint.setColor(Color.LTGRAY);

		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(64);
		textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		textPaint.setAntiAlias(true);

		subTextPaint.setColor(Color.parseColor("#A0FFFFFF"));
		subTextPaint.setTextSize(36);
		subTextPaint.setAntiAlias(true);

		// Starts the game loop. The view has no size yet, so update skips frames until
		// onSizeChanged runs.
		post(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;

		// Initialize ship
		shipW = width * 0.12f;
		shipH = shipW * 1.2f;
		shipX = (width - shipW) / 2f;
		shipY = height - shipH - dp(24);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Background
		canvas.drawRect(0, 0, width, height, bgPaint);

		// Stars
		drawStars(canvas);

		// Ship
		drawShip(canvas);

		// Bullets
		for (Bullet b : bullets) {
			canvas.drawRect(b.x, b.y, b.x + b.w, b.y + b.h, bulletPaint);
		}

		// Asteroids
		for (Asteroid a : asteroids) {
			canvas.drawCircle(a.cx, a.cy, a.r, asteroidPaint);
		}

		// HUD
		canvas.drawText("Score: " + score, dp(12), dp(44), textPaint);

		// Game over overlay
		if (gameOver) {
			String t1 = "GAME OVER";
			float w1 = textPaint.measureText(t1);
			canvas.drawText(t1, (width - w1) / 2f, height / 2f - dp(20), textPaint);
			String t2 = "Tap to restart";
			float w2 = subTextPaint.measureText(t2);
			canvas.drawText(t2, (width - w2) / 2f, height / 2f + dp(24), subTextPaint);
		}
	}

	private void drawShip(Canvas canvas) {
		// spaceship triangle
		Path p = new Path();
		p.moveTo(shipX + shipW / 2f, shipY); // top
		p.lineTo(shipX, shipY + shipH); // bottom-left
		p.lineTo(shipX + shipW, shipY + shipH); // bottom-right
		p.close();
		canvas.drawPath(p, shipPaint);
	}

	private void drawStars(Canvas c) {
		// simple scrolling stars
		int rows = 20, cols = 12;
		float cw = width / (float) cols, ch = height / (float) rows;
		for (int r = 0; r < rows; r++) {
			for (int col = 0; col < cols; col++) {
				// Adding score to the pattern reshuffles which cells show a star each time the
				// score changes.
				if (((r * 31 + col * 17 + score) % 23) == 0) { // sparse stars
					float cx = col * cw + cw / 2f;
					// Each star drifts within its own row cell and wraps at the cell height. The
					// cast truncates ch, and ch must be at least 1, or the modulo throws.
					float cy = r * ch + ((System.currentTimeMillis() / 8 + r * 7) % (int) ch);
					c.drawCircle(cx, cy, 2, bulletPaint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Uses the raw action rather than the masked one. Any down restarts the game without
		// firing, because this returns before the switch.
		if (gameOver && e.getAction() == MotionEvent.ACTION_DOWN) {
			// Tap to restart
			resetGame();
			return true;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Move ship horizontally to follow finger
			moveShipTo(e.getX());
			// Fire on touch down
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
				fire();
			return true;
		case MotionEvent.ACTION_UP:
			return true;
		}
		return super.onTouchEvent(e);
	}

	private void moveShipTo(float x) {
		float target = x - shipW / 2f;
		// Assumes shipW does not exceed the width. Otherwise max falls below min and the result is
		// pinned to 0.
		shipX = clamp(target, 0, width - shipW);
	}

	private void fire() {
		if (gameOver)
			return;
		// Create a small bullet just above the ship
		Bullet b = new Bullet();
		b.w = dp(6);
		b.h = dp(18);
		b.x = shipX + shipW / 2f - b.w / 2f;
		b.y = shipY - b.h;
		b.vy = -18f;
		bullets.add(b);
	}

	private void spawnAsteroid() {
		Asteroid a = new Asteroid();
		// The radius is 16 to 33 dp, because nextInt(18) returns 0 to 17.
		a.r = dp(16 + rng.nextInt(18));
		// Keeps the whole circle on screen horizontally. Math.max stops nextInt from getting a
		// bound of zero or less when the view is narrower than one asteroid.
		a.cx = a.r + rng.nextInt(Math.max(1, (int) (width - a.r * 2)));
		// Starts fully above the top edge, so asteroids slide into view rather than popping in.
		a.cy = -a.r * 2;
		a.vy = 4f + rng.nextFloat() * 4f + score * 0.01f; // gets faster with score
		asteroids.add(a);
	}

	@Override
	public void run() {
		// pause() removes the posted callback, but this check also stops a run that was already
		// queued, so the loop ends without reposting itself.
		if (!running)
			return;
		long start = System.currentTimeMillis();

		update();
		invalidate();

		long dt = System.currentTimeMillis() - start;
		// Never negative, so a frame that overruns its budget reposts at once instead of passing a
		// negative delay. FRAME_TIME_MS is integer division, 1000 / 60 = 16 ms, so the real target
		// is about 62 frames per second.
		long delay = Math.max(0, FRAME_TIME_MS - dt);
		postDelayed(ticker, delay);
	}

	private void update() {
		// Before the first layout the size is zero, and spawnAsteroid would then spread asteroids
		// over a zero-wide screen.
		if (width == 0 || height == 0)
			return;
		if (gameOver)
			return;

		// Spawn asteroids
		long now = System.currentTimeMillis();
		if (now - lastAsteroidSpawn > asteroidSpawnInterval) {
			lastAsteroidSpawn = now;
			spawnAsteroid();
			// Difficulty curve: spawn faster with every spawn
			asteroidSpawnInterval = Math.max(250, asteroidSpawnInterval - 2);
		}

		// Update bullets
		for (Iterator<Bullet> it = bullets.iterator(); it.hasNext();) {
			Bullet b = it.next();
			b.y += b.vy;
			if (b.y + b.h < 0)
				it.remove();
		}

		// Update asteroids & check collisions with ship
		for (Iterator<Asteroid> it = asteroids.iterator(); it.hasNext();) {
			Asteroid a = it.next();
			a.cy += a.vy;

			// Ship collision (ship rect vs asteroid circle)
			if (intersects(a, shipX, shipY, shipW, shipH)) {
				gameOver = true;
				// Stops moving the other asteroids, so the last frame freezes on the collision.
				// Asteroids that have gone off-screen are cleaned up by the next frame or by a
				// restart.
				break;
			}
			// Remove if off-screen
			if (a.cy - a.r > height) {
				// Removed only once the top of the circle is below the bottom edge.
				it.remove();
			}
		}

		// Bullets vs asteroids
		for (Iterator<Asteroid> ait = asteroids.iterator(); ait.hasNext();) {
			Asteroid a = ait.next();
			boolean hit = false;
			for (Iterator<Bullet> bit = bullets.iterator(); bit.hasNext();) {
				Bullet b = bit.next();
				if (rectCircleIntersects(b.x, b.y, b.w, b.h, a.cx, a.cy, a.r)) {
					hit = true;
					bit.remove(); // bullet consumed
					// Score up
					score += 10;
					// One bullet destroys at most one asteroid, and each asteroid consumes at most
					// one bullet per frame.
					break;
				}
			}
			if (hit)
				ait.remove(); // asteroid destroyed
		}
	}

	// ======= Collision utils =======

	private boolean rectCircleIntersects(float rx, float ry, float rw, float rh, float cx, float cy, float r) {
		// Find the closest point on the rect to the circle center
		float closestX = clamp(cx, rx, rx + rw);
		float closestY = clamp(cy, ry, ry + rh);
		float dx = cx - closestX;
		float dy = cy - closestY;
		// The comparison is inclusive, so a circle that only touches the edge counts as a hit.
		return (dx * dx + dy * dy) <= (r * r);
	}

	private boolean intersects(Asteroid a, float rx, float ry, float rw, float rh) {
		return rectCircleIntersects(rx, ry, rw, rh, a.cx, a.cy, a.r);
	}

	// ======= Helpers =======

	private float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	private float dp(float v) {
		float d = getResources().getDisplayMetrics().density;
		return v * d;
	}

	public void resetGame() {
		bullets.clear();
		asteroids.clear();
		score = 0;
		gameOver = false;
		asteroidSpawnInterval = 700;
		// Zero makes the first update spawn an asteroid at once.
		lastAsteroidSpawn = 0;
		// Repeats the placement done in onSizeChanged so the ship is centred again on restart.
		shipX = (width - shipW) / 2f;
		shipY = height - shipH - dp(24);
	}

	public void pause() {
		running = false;
		removeCallbacks(ticker);
	}

	public void resume() {
		// Only reposts when paused, so calling resume twice cannot start a second loop ticking at
		// double speed.
		if (!running) {
			running = true;
			post(ticker);
		}
	}

	// ======= Entities =======

	private static class Bullet {
		float x, y, w, h, vy;
	}

	private static class Asteroid {
		float cx, cy, r, vy;
	}
}
