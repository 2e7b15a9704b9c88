package com.branoria.spaceshooter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the GameView and pauses and resumes its loop with the activity.
 */
public class MainActivity extends Activity {

	private GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameView = new GameView(this);
		setContentView(gameView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the game loop while the activity is out of the foreground; onResume starts it
		// again.
		gameView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.resume();
	}
}
