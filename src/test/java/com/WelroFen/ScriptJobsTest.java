package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the levels' triggers start (J40, J43-J48), played through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ScriptJobsTest
{
	@After
	public void tearDown()
	{
		stop();
	}

	@Test
	public void j40AScoreThatRanksAsksForANameAndSavesIt()
	{
		playLevel(1);
		LevelJobsTest.walkRight(269);
		assertTrue(waitFor(() -> GameApp.screen.currentMenuId == 12, 5000));
		assertTrue(GameLoop.getScore() >= 200);
		while(GameApp.screen.currentMenuId == 12)
		{
			hold(ACTION[0], ACTION[1], 120);
			idle(300);
		}
		assertTrue(waitFor(() -> GameApp.screen.currentMenuId == 13, 5000));
		key("up");
		key("right");
		key("right");
		key("left");
		key("ok");
		assertTrue(waitFor(() -> GameApp.screen.currentMenuId != 13, 5000));
		assertEquals(GameLoop.getScore(), GameScreen.highScores[GameScreen.scoreIndex]);
		int at = GameScreen.nameOffset;
		assertEquals(GameMenu.charBuffer[0], GameScreen.highScoreNames[at]);
		assertNotEquals('A', GameScreen.highScoreNames[at]);
		assertEquals('A', GameScreen.highScoreNames[at + 1]);
		assertEquals(0, GameScreen.highScoreNames[at + 2]);
		assertNotNull(GameApp.screen.loadRecord(2));
	}

	@Test
	public void j43StandingStillShowsTheBubbleOfTheSpot()
	{
		playLevel(1);
		walkTo(3.6);
		assertEquals(1, GameLoop.slot);
		assertTrue(waitFor(() -> GameLoop.hasFlag(64), 4000));
		press(RIGHT);
		assertTrue(waitFor(() -> !GameLoop.hasFlag(64), 2000));
		release();
	}

	@Test
	public void j43TheLeverSpotOffersOKAndOKPullsTheLever()
	{
		PlayerActor p = playLevel(7);
		assertTrue(walkUntil(6.5, () -> GameLoop.showOverlay));
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> p.getLayer() == 16, 2000));
	}

	@Test
	public void j44J47AndJ33TheRunnerSolvesTheKeysJumpsGlidesAndDropsThePlate()
	{
		PlayerActor p = playLevel(9);
		assertEquals(1, p.getMoveMode());
		assertTrue(waitFor(() -> GameLoop.hasFlag(16), 10000));
		answerKeys();
		assertTrue(waitFor(() -> !GameLoop.hasFlag(16), 5000));
		// Trigger 29 jumps the runner over the pit at column 18.
		assertTrue(waitFor(() -> column() > 19.5, 15000));
		assertEquals(10, feet(), 0.1);
		// Keys asked again at 34 let trigger 27 jump the runner at 38 and glide it on from 40.
		assertTrue(waitFor(() -> GameLoop.hasFlag(16), 20000));
		answerKeys();
		assertTrue(waitFor(() -> p.getMoveMode() == 2, 10000));
		assertTrue(column() > 39);
		// The plate at column 42 falls as the runner steps on it and kills the patroller beside it (J33).
		Actor patroller = (Actor)ObjectJobsTest.object(65);
		assertTrue(waitFor(() -> patroller.getLayer() == 5, 20000));
		assertEquals(0, patroller.getOriginY());
	}

	@Test
	public void j47AGlideIsSteeredOntoItsRow()
	{
		PlayerActor p = playLevel(9);
		for(int i = 0; i < 2; i++)
		{
			assertTrue(waitFor(() -> GameLoop.hasFlag(16), 20000));
			answerKeys();
			assertTrue(waitFor(() -> !GameLoop.hasFlag(16), 5000));
		}
		assertTrue(waitFor(() -> p.getMoveMode() == 2, 20000));
		// As a glide a row higher: the runner rises to it in steps and settles there.
		p.targetY -= GameUtil.tileSize;
		assertTrue(waitFor(() -> p.getTileY() == p.targetY, 3000));
	}

	/** Presses the three keys a quick-time event asks for, as on a phone's keypad: 1 up-left ... 5 action ... 8 down. */
	static void answerKeys()
	{
		int[][] buttons = {null, UP_LEFT, UP, UP_RIGHT, LEFT, ACTION, RIGHT, null, DOWN};
		for(int i = 0; i < 3; i++)
		{
			int step = i;
			assertTrue(waitFor(() -> ScriptedSequence.stepIndex == step, 2000));
			int[] button = buttons[ScriptedSequence.sequence[i]];
			hold(button[0], button[1], 100);
		}
	}

	/** Presses a key that the quick-time event does not ask for first. */
	static void missKeys()
	{
		int[] wrong = ScriptedSequence.sequence[0] == 8 ? UP : DOWN;
		hold(wrong[0], wrong[1], 100);
	}

	@Test
	public void j45ACameraEventGlidesThereAndBack()
	{
		PlayerActor p = playLevel(5);
		press(RIGHT);
		assertTrue(waitFor(EventQueue::isPlaying, 5000));
		release();
		assertTrue(waitFor(() -> Camera.getViewX() > 20 * 1024, 10000));
		assertTrue(waitFor(() -> !EventQueue.isPlaying() && Camera.getTarget() == p, 15000));
		assertTrue(Camera.getViewX() < 8 * 1024);
	}

	@Test
	public void j46ASceneInPlayShowsThenPlayGoesOn()
	{
		playLevel(6);
		// Past the flyer's keys at column 14.
		assertTrue(walkUntil(13.8, () -> GameLoop.hasFlag(16)));
		answerKeys();
		assertTrue(waitFor(() -> !GameLoop.hasFlag(16), 5000));
		press(RIGHT);
		assertTrue(waitFor(() -> GameLoop.getMode() == 2, 10000));
		release();
		while(GameLoop.getMode() == 2)
		{
			tap(240, 150);
			idle(300);
		}
		assertEquals(0, GameLoop.getMode());
		assertEquals(6, GameScreen.state);
	}

	@Test
	public void j47PassingTheWallTriggerShutsTheWayBack()
	{
		playLevel(7);
		walkTo(21);
		assertEquals(15, GameLoop.getLevel().threshold);
		press(LEFT);
		idle(2500);
		release();
		assertTrue(column() > 15 && column() < 16);
	}

	@Test
	public void j48MidSwitchesToTheOtherPlayer()
	{
		PlayerActor first = playLevel(2);
		assertEquals(0, GameLoop.bottomSprite.getFrame());
		press(RIGHT);
		// Trigger 35 shows the switch bar's next frames once.
		assertTrue(waitFor(() -> GameLoop.bottomSprite.getFrame() == 2, 5000));
		release();
		assertTrue(waitFor(() -> GameLoop.bottomSprite.getFrame() == 0 && first.getLayer() == 0, 3000));
		tap(MID[0], MID[1]);
		assertTrue(waitFor(() -> Level.getActivePlayer() != first, 2000));
		assertTrue(waitFor(() -> Camera.getTarget() == Level.getActivePlayer() && Camera.syncState(), 5000));
		assertEquals(4.5, column(), 0.5);
		assertEquals(1, GameLoop.bottomSprite.getFrame());
	}
}
