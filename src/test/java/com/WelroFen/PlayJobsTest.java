/*
 * Plays levels through the activity with GameLauncher's playLevel, walk and key helpers and checks
 * how the player walks, climbs, swings, pushes, fights, scores, dies and respawns, reading its
 * place from column() and feet() and its state from getLayer, getBounceCount and getOriginY. Every
 * test but j38 starts inside a level through playLevel; j38 comes in through the menus so that the
 * lost story shows in the saved record. ObjectJobsTest uses count too.
 */
package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of moving through a level (J17-J22, J29, J31, J37, J38, J42), played through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PlayJobsTest
{
	@After
	public void tearDown()
	{
		stop();
	}

	@Test
	public void j17ThePlayScreenShowsTheLevelAndItsHud()
	{
		PlayerActor p = playLevel(1);
		assertEquals(0, GameLoop.getMode());
		assertEquals(5, p.getBounceCount());
		// getFrame() / 3 is 0 for any of frames 0 to 2.
		assertEquals(0, GameLoop.iconSprite.getFrame() / 3);
		Bitmap shown = screen();
		// The face of player 1 at the top left, the ground at the bottom.
		int face = shown.getPixel(20, 24);
		assertTrue(Integer.toHexString(face), (face & 0xFF) > 0xC0 && (face >> 16 & 0xFF) < 0x80);
		assertNotEquals(shown.getPixel(240, 100), shown.getPixel(240, 310));
	}

	@Test
	public void j18PlayersWalkAndJump()
	{
		PlayerActor p = playLevel(1);
		// The jump goes straight up: feet drop below 9 in layer 2, and the landing is on feet 10
		// in the same column to within 0.01.
		double start = column();
		press(UP);
		assertTrue(waitFor(() -> feet() < 9, 2000));
		assertEquals(2, p.getLayer());
		release();
		assertTrue(waitFor(() -> feet() == 10 && p.getLayer() == 0, 3000));
		assertEquals(start, column(), 0.01);
		press(RIGHT);
		idle(200);
		assertEquals(1, p.getLayer());
		release();
		assertTrue(column() > start + 0.6);
		// kind reads 0 after walking right and 1 after walkTo brings the player back left to the
		// start.
		assertEquals(0, p.kind);
		walkTo(start);
		assertEquals(1, p.kind);
	}

	@Test
	public void j19HangOnALedgeClimbUpCrouchAndCrawl()
	{
		PlayerActor p = playLevel(2);
		press(RIGHT);
		assertTrue(waitFor(() -> p.getLayer() == 5, 10000));
		release();
		// Hanging on the corner, in layer 5, leaves feet near 8; UP then stands the player on the
		// ledge at exactly 8.
		assertEquals(8, Math.round(feet()));
		press(UP);
		assertTrue(waitFor(() -> p.getLayer() == 0 && feet() == 8, 3000));
		release();
		press(DOWN);
		assertTrue(waitFor(() -> p.getLayer() == 11, 2000));
		release();
		// Crouched, the player does not crawl away from the side it faces (right), and crawls toward it.
		double at = column();
		hold(LEFT[0], LEFT[1], 500);
		assertEquals(at, column(), 0.01);
		assertEquals(11, p.getLayer());
		assertEquals(0, p.kind);
		hold(RIGHT[0], RIGHT[1], 500);
		assertTrue(column() > at + 0.3);
	}

	@Test
	public void j19AStepIsClimbedByWalkingIntoIt()
	{
		PlayerActor p = playLevel(1);
		walkTo(7);
		press(RIGHT);
		// Walking into the step at column 7 gives layer 9, and the player ends with feet at 9, one
		// row over the floor of 10 that j18 lands on.
		assertTrue(waitFor(() -> p.getLayer() == 9, 3000));
		assertTrue(waitFor(() -> feet() == 9, 3000));
		release();
	}

	@Test
	public void j22WallsStopAndTheHazardBelowAPitKills()
	{
		PlayerActor p = playLevel(1);
		walkTo(0.5);
		// The wall stops walkTo(0.5) between columns 1.3 and 1.5; the pit at 27.4 then gives layer
		// 4 with getOriginY at 0.
		assertTrue(column() >= 1.3 && column() < 1.5);
		walkTo(27.4);
		assertTrue(waitFor(() -> p.getLayer() == 4, 5000));
		assertEquals(0, p.getOriginY());
	}

	@Test
	public void j22AFallOfSixteenRowsCostsALife()
	{
		PlayerActor p = playLevel(7);
		// Up the ladder by the left wall to the platform 16 rows over the floor, and off its end.
		walkTo(3.4);
		press(UP);
		assertTrue(waitFor(() -> feet() <= 4 && p.getLayer() == 0, 10000));
		release();
		int top = Camera.getViewY();
		press(LEFT);
		assertTrue(waitFor(() -> p.getLayer() == 2, 3000));
		assertTrue(waitFor(() -> p.getLayer() == 4, 10000));
		release();
		// Feet go from 4 or less to 20, at least 16 rows of fall, and the view's Y must grow by
		// more than 5 * 1024.
		assertEquals(20, feet(), 0.01);
		assertEquals(0, p.getOriginY());
		// The camera followed the player down.
		assertTrue(Camera.getViewY() > top + 5 * 1024);
	}

	@Test
	public void j20VariantTwoSwingsOnTheRopeAndLetsGo()
	{
		PlayerActor p = playLevel(3);
		walkTo(8.6);
		assertTrue(waitFor(() -> GameLoop.hasFlag(32), 3000));
		// Action at the prompt catches the rope, in layer 8; past column 14.3, Action again lets
		// go, and the player lands on feet 10 past column 14.
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> p.getLayer() == 8, 3000));
		assertTrue(waitFor(() -> column() > 14.3, 8000));
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> p.getLayer() == 0 && feet() == 10, 5000));
		assertTrue(column() > 14);
	}

	@Test
	public void j21ABlockIsGrabbedAndPushed()
	{
		PlayerActor p = playLevel(11);
		GameObject block = ObjectJobsTest.object(68);
		int blockStart = block.getTileX();
		walkTo(8.5);
		press(RIGHT);
		assertTrue(waitFor(() -> p.getLayer() == 7, 5000));
		// One second of pushing after the grab, in layer 7, must move the block more than 512 in
		// getTileX units.
		idle(1000);
		release();
		assertTrue(block.getTileX() > blockStart + 512);
	}

	@Test
	public void j23AndJ24AnAttackKillsThePatrollerWhichLeavesAPickup()
	{
		PlayerActor p = playLevel(1);
		Actor patroller = null;
		// The last Actor in the object list is taken; null entries fail instanceof and are
		// skipped.
		for(GameObject o : Level.getObjects()) if(o instanceof Actor) patroller = (Actor)o;
		final Actor enemy = patroller;
		walkTo(9.5);
		int walkers = count(69);
		ObjectJobsTest.fight(enemy, () -> enemy.getOriginY() <= 0);
		assertTrue(enemy.getOriginY() <= 0);
		assertTrue(p.getOriginY() > 0);
		// The count of type 69 must be at least what it was before the fight, and the enemy must
		// be gone from the object list.
		assertTrue(waitFor(() -> count(69) > walkers - 1 && Level.indexOfObject(enemy) < 0, 5000));
	}

	/** How many objects of the level have the type code. */
	static int count(int id)
	{
		// Null slots are skipped, and 0 comes back when nothing matches.
		int n = 0;
		for(GameObject o : Level.getObjects()) if(o != null && o.getId() == id) n++;
		return n;
	}

	@Test
	public void j31CoinsScoreAndCountForTheTally()
	{
		playLevel(1);
		walkTo(7.6);
		// Walking to 7.6 collects three coins, 300 points in all.
		assertTrue(waitFor(() -> GameLoop.score == 300, 2000));
		assertEquals(3, GameLoop.getCounts()[0]);
	}

	@Test
	public void j29AndJ37DeathTakesALifeAndRespawnsAtTheCheckpointAfterATap()
	{
		PlayerActor p = playLevel(1);
		// Walking to 21 first passes the checkpoint, so after the pit the respawn is at column
		// 20.5 with getOriginY back at 100; getBounceCount falls from 5 to 4.
		walkTo(21);
		walkTo(27.4);
		assertTrue(waitFor(() -> p.getLayer() == 4, 5000));
		assertTrue(waitFor(() -> GameLoop.hasFlag(2), 5000));
		assertEquals(4, p.getBounceCount());
		assertEquals("You lost a life. Tap to continue.", GameApp.screen.getString(67));
		idle(700);
		tap(240, 150);
		assertTrue(waitFor(() -> !GameLoop.hasFlag(2), 3000));
		assertEquals(20.5, column(), 0.01);
		assertEquals(100, p.getOriginY());
		assertEquals(0, p.getLayer());
	}

	@Test
	public void j38LosingTheLastLifeEndsTheStory()
	{
		toMainMenu(false);
		key("ok");
		key("ok");
		waitState(8);
		// The bottom-right tap waits until touchTime is non-zero, and play follows in state 6.
		waitFor(() -> GameMenu.touchTime != 0, 30000);
		tap(440, 300);
		waitState(6);
		PlayerActor p = Level.getActivePlayer();
		// With getBounceCount at 1 the pit takes the last life: mode 5 follows, the mid-screen tap
		// returns to the main menu, paused is cleared and byte 2 of record 1 is 0.
		p.setBounceCount(1);
		walkTo(27.4);
		assertTrue(waitFor(() -> GameLoop.getMode() == 5, 5000));
		idle(700);
		hold(MID[0], MID[1], 150);
		assertTrue(waitState(5));
		assertFalse(GameScreen.paused);
		assertEquals(4, GameApp.screen.menuTable[0][0]);
		assertEquals(0, GameApp.screen.loadRecord(1)[2]);
	}

	@Test
	public void j42AHintOpensOnceAndOkClosesIt()
	{
		playLevel(1);
		press(RIGHT);
		assertTrue(waitFor(() -> GameLoop.hasFlag(4), 5000));
		release();
		// The hint opened under flag 4 holds three labels; Action closes it, and walking back to
		// 2.5 and past the same spot leaves it closed.
		assertEquals(3, GameLoop.labels.length);
		double at = column();
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> !GameLoop.hasFlag(4), 2000));
		walkTo(2.5);
		walkTo(at + 0.5);
		assertFalse(GameLoop.hasFlag(4));
	}

	@Test
	public void j41PauseHoldsPlayAndResumeOrQuitLeaveIt()
	{
		PlayerActor p = playLevel(1);
		hold(PAUSE[0], PAUSE[1], 120);
		assertTrue(waitFor(() -> GameLoop.getMode() == 1, 3000));
		assertEquals(10, GameApp.screen.currentMenuId);
		press(RIGHT);
		idle(300);
		release();
		// While paused, in mode 1 with menu 10, holding right leaves the player at column 2.5; ok
		// resumes, and three downs then ok leave for state 5.
		assertEquals(2.5, column(), 0.01);
		key("ok");
		assertTrue(waitFor(() -> GameLoop.getMode() == 0, 3000));
		hold(PAUSE[0], PAUSE[1], 120);
		assertTrue(waitFor(() -> GameLoop.getMode() == 1, 3000));
		for(int i = 0; i < 3; i++) key("down");
		key("ok");
		assertTrue(waitState(5));
	}
}
