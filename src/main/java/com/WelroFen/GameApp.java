/*
 * Hosts the game: update creates the GameScreen and its renderer when none exists, then starts the
 * game thread; onExit pauses the game and clears its thread before dropping the screen and
 * quitting.
 */
package com.WelroFen;

import app.AppHost;
import gfx.Renderer;

public class GameApp extends AppHost {

	public static Renderer renderer;
	public static GameScreen screen;

	public GameApp() {
	}

	public static void releaseStatics() {
		renderer = null;
		screen = null;
	}

	public void onExit(boolean force) {
		screen.pauseGame();
		screen.clearGameThread();
		screen = null;
		quit();
	}

	public void update() {
		// The screen is null at first start and after onExit or releaseStatics, so the next update
		// builds a fresh screen and renderer.
		if (screen == null) {
			createEngine();
			renderer = Renderer.create(this);
			renderer.setContent(screen);
		}

		screen.startGameThread();
		screen.onHide();
	}

	public void pause() {
		screen.pauseGame();
	}

	public void createEngine() {
		screen = new GameScreen();
		screen.loader = this;
	}
}
