package com.WelroFen;

public class StateReset {
	/**
	 * Resets all static caches back to Zero.
	 */
	public static void resetAll() {
		// Dispose of static references to the game instance.
		GameApp.releaseStatics();
		
		// reset
		HttpFetcher.clearCurrent();
		EventQueue.reset();
		Collision.reset();
		DebugOverlay.reset();
		Actor.reset();
		GameLoop.reset();
		GameObject.reset();
		Level.reset();
		MapRenderer.reset();
		Sprite.reset();
		PlayerActor.reset();
		LevelMap.reset();
		GameMenu.resetFields();
		Animation.reset();
		AnimData.resetAll();
		TileDataLoader.initialize();
		GameScreen.resetStatics();
		Walker.reset();
		ScriptedSequence.reset();
		CommandQueue.reset();
		AnimatedTile.reset();
		// This also recomputes GameUtil.tileSize, which the alignment and camera arithmetic depend
		// on.
		GameUtil.resetTimers();
		Camera.reset();
	}
}
