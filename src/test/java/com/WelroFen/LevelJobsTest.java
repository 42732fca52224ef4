/*
 * Plays levels on the real game data through GameLauncher's helpers. tearDown stops the game
 * thread after each test. walkRight crosses a level by holding Right and jumping at chosen
 * columns. The tests check the tally after a finished level, the saved stage across a relaunch,
 * and that each of the twelve levels loads and can be left through the pause menu.
 */
package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The levels, played through the activity on the real data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LevelJobsTest
{
	@After
	public void tearDown()
	{
		stop();
	}

	/**
	 * Holds Right until play leaves mode 0, closing hints with OK and sliding up to Up-right to
	 * jump from the given columns (in tenths of a tile).
	 */
	static void walkRight(int... jumpsFrom)
	{
		// A 90-second limit ends the walk even if play never leaves mode 0.
		long end = System.currentTimeMillis() + 90000;
		touch(MotionEvent.ACTION_DOWN, RIGHT[0], RIGHT[1]);
		while(GameLoop.getMode() == 0 && System.currentTimeMillis() < end)
		{
			idle(20);
			// While flag 4 is set, Right is let go and Action is tapped, then Right is held again.
			if(GameLoop.hasFlag(4))
			{
				touch(MotionEvent.ACTION_UP, RIGHT[0], RIGHT[1]);
				hold(ACTION[0], ACTION[1], 120);
				touch(MotionEvent.ACTION_DOWN, RIGHT[0], RIGHT[1]);
			}
			for(int j : jumpsFrom)
			{
				// A jump window is 0.4 tile wide from column j/10: 269 covers 26.9 up to 27.3. It
				// applies only while the player's layer is at most 1. The finger slides to
				// Up-right for 120 ms and back to Right without lifting.
				if(column() >= j / 10.0 && column() < j / 10.0 + 0.4 && Level.getActivePlayer().getLayer() <= 1)
				{
					touch(MotionEvent.ACTION_MOVE, UP_RIGHT[0], UP_RIGHT[1]);
					idle(120);
					touch(MotionEvent.ACTION_MOVE, RIGHT[0], RIGHT[1]);
				}
			}
		}
		touch(MotionEvent.ACTION_UP, RIGHT[0], RIGHT[1]);
	}

	@Test
	public void j39FinishingALevelShowsTheTallyThenTheNextStage()
	{
		toMainMenu(false);
		key("ok");
		// From the main menu, two OKs start play and reach stage scene state 8.
		key("ok");
		waitState(8);
		// The scene takes a tap only once touchTime is set. An earlier tap would be lost.
		waitFor(() -> GameMenu.touchTime != 0, 30000);
		tap(440, 300);
		waitState(6);
		walkRight(269);
		// Finishing the level puts play in mode 3 and opens the tally menu 12.
		assertEquals(3, GameLoop.getMode());
		assertTrue(waitFor(() -> GameApp.screen.currentMenuId == 12, 5000));
		assertEquals(5, GameApp.screen.currentMenu[2]);
		// Action is held until the tally lets play leave state 6.
		while(GameScreen.state == 6)
		{
			hold(ACTION[0], ACTION[1], 120);
			idle(300);
		}
		assertTrue(waitState(8));
		assertEquals(2, GameScreen.lastSlot);
		assertEquals(2, GameScreen.musicLevel);
		// The progress record brings the next launch to the same stage.
		stop();
		// The statics are zeroed before relaunching, so the stage 2 seen after boot can only come
		// from the saved progress record.
		GameScreen.lastSlot = 0;
		GameScreen.musicLevel = 0;
		start();
		assertTrue(waitState(1));
		assertEquals(2, GameScreen.lastSlot);
		assertEquals(2, GameScreen.musicLevel);
	}

	@Test
	public void j16AndJ17EveryLevelLoadsAndStartsPlay()
	{
		toMainMenu(false);
		for(int n = 1; n <= 12; n++)
		{
			selectLevel(n);
			final int level = n;
			// Waits for play (6) or the crash screen (9). The status text goes into the message,
			// so a crash names its cause.
			assertTrue("level " + n + " state " + GameScreen.state + " " + GameApp.screen.statusText, waitFor(() -> GameScreen.state == 6 || GameScreen.state == 9, 30000));
			idle(1000);
			assertEquals("level " + n + ": " + GameApp.screen.statusText, 6, GameScreen.state);
			// Level ids start at 62, so level n has id 61 + n.
			assertEquals(n - 1, GameLoop.getLevel().levelId - 62);
			// Tapping the PAUSE spot enters mode 1. Three downs and OK then return to the main
			// menu, state 5, ready for the next level.
			tap(445, 35);
			assertTrue(waitFor(() -> GameLoop.getMode() == 1, 5000));
			for(int i = 0; i < 3; i++) key("down");
			key("ok");
			assertTrue("level " + level, waitState(5));
		}
	}
}
