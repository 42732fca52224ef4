package com.WelroFen;

import app.AppHost;
import gfx.Renderer;

public class GameScreen2 extends AppHost {

	public static Renderer rd;
	public static GameScreen gts;

	public GameScreen2() {
	}

	public static void releaseStatics() {
		rd = null;
		gts = null;
	}

	public void onExit(boolean force) {
		// The engine is destroyed and its thread cleared before the reference is dropped and the
		// host quits.
		gts.pauseGame();
		gts.clearGameThread();
		gts = null;
		quit();
	}

	public void update() {
		// The engine and renderer are built only once. Later calls just restart the game thread.
		if (gts == null) {
			createEngine();
			rd = Renderer.create(this);
			rd.setContent(gts);
		}

		gts.startGameThread();
		gts.onHide();
	}

	public void pause() {
		gts.pauseGame();
	}

	public void createEngine() {
		gts = new GameScreen();
		gts.loader = this;
	}
}
