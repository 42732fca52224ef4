/*
 * Drives the game's boot, splash, intro, main menu and option screens through the activity with
 * GameLauncher's start, key, tap and waitFor helpers, then checks the static fields of GameScreen,
 * GameMenu and CommandQueue that each screen leaves behind. Most tests begin with start or
 * toMainMenu, and mainMenuItem walks the carousel to an entry before confirming it. Tests that
 * stop and start again partway through check that saved records outlive the restart.
 */
package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.AppHost;
import gfx.Renderer;

/** The boot, menu and scene jobs (J2-J15, J50, J52), played through the activity on the real data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuJobsTest
{
	@After
	public void tearDown()
	{
		// JUnit runs this after every test, failed ones too, so stop follows each test even when
		// an assertion throws.
		stop();
	}

	private static GameScreen gs()
	{
		// Read on every call rather than kept, so tests that stop and start partway through see
		// whatever screen GameApp holds afterwards.
		return GameApp.screen;
	}

	/** Confirms the main-menu item at entry n (1 Play ... 6 Exit). */
	static void mainMenuItem(int n)
	{
		// After each right key the loop waits for transitionState to return to 0, so selectedIndex
		// is compared only once the carousel has settled; j6 sees one step take the index from 1
		// to 2.
		while(gs().selectedIndex != n)
		{
			key("right");
			waitFor(() -> GameMenu.transitionState == 0, 5000);
		}
		key("ok");
	}

	@Test
	public void j2TheLoadingScriptLoadsFontsAndDefaultsThenShowsTheFirstSplash()
	{
		start();
		// Once the first splash is up, the row and column sizes, the defaults and the high score
		// table are already loaded, and record 2 already exists.
		assertTrue(waitState(1));
		assertEquals(20, GameScreen.rowHeight);
		assertEquals(30, GameScreen.colWidth);
		assertEquals(1, GameScreen.musicLevel);
		assertEquals(5000, GameScreen.highScores[0]);
		assertNotNull(gs().loadRecord(2));
	}

	@Test
	public void j3SplashesStepOnATapAndBackQuits()
	{
		start();
		// The splashes run 1, 2, 11, 10: before each tap the test waits for state to leave 14, and
		// each tap must reach the next state in the list.
		for(int next : new int[] {2, 11, 10})
		{
			waitFor(() -> GameScreen.state != 14, 30000);
			tap(240, 150);
			assertTrue(waitState(next));
		}
		stop();
		start();
		waitState(1);
		key("back");
		assertTrue(waitFor(() -> AppHost.finished, 10000));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void j4YesTurnsSoundOnForTheIntro()
	{
		start();
		waitState(10);
		// Menu 15 is the sound question in state 10; the bottom-left point answers it with sound
		// on, while the ok key in the next test leaves sound off.
		assertEquals(15, gs().currentMenuId);
		// A finger down and up again between two of the game's steps is a tap too.
		Renderer.canvas.pointerPressed(40, 300);
		Renderer.canvas.pointerReleased(40, 300);
		assertTrue(waitState(3));
		assertTrue(GameScreen.soundEnabled);
	}

	@Test
	public void j4NoLeavesSoundOff()
	{
		start();
		waitState(10);
		key("ok");
		assertTrue(waitState(3));
		assertFalse(GameScreen.soundEnabled);
	}

	@Test
	public void j5TheIntroShowsItsCaptionsAndSkipsToTheMenu()
	{
		start();
		waitState(10);
		tap(440, 300);
		waitState(3);
		assertEquals("The valley was quiet.", GameMenu.currentText);
		tap(240, 150);
		assertTrue(waitFor(() -> GameMenu.lineIndex >= 1, 10000));
		assertEquals("Then the bridges fell.", GameMenu.currentText);
		// A tap in the first second of the next line's fade shows that line once, and the fade ends.
		assertTrue(waitFor(() -> GameMenu.fadingOut && !GameMenu.fadeDone, 10000));
		tap(240, 150);
		assertTrue(waitFor(() -> !GameMenu.fadingOut, 5000));
		assertEquals(2, GameMenu.lineIndex);
		// The bottom-right tap comes only once the command queue is idle, and it must reach the
		// main menu, state 5 with menu 6.
		waitFor(CommandQueue::isIdle, 30000);
		tap(440, 300);
		assertTrue(waitState(5));
		assertEquals(6, gs().currentMenuId);
	}

	@Test
	public void j6TheCarouselStepsAndConfirmsItsItem()
	{
		toMainMenu(false);
		assertEquals(1, gs().selectedIndex);
		key("right");
		assertTrue(waitFor(() -> GameMenu.transitionState == 0 && GameMenu.frameIndex == 1, 5000));
		assertEquals(2, gs().selectedIndex);
		// A tap near the right edge steps once more, to 3, and ok on that entry opens menu 9.
		tap(460, 230);
		assertTrue(waitFor(() -> gs().selectedIndex == 3 && GameMenu.transitionState == 0, 5000));
		key("ok");
		assertTrue(waitFor(() -> gs().currentMenuId == 9, 5000));
	}

	@Test
	public void j7ANewGameOverAStoryAsksFirst()
	{
		toMainMenu(false);
		// With paused set and a slot and score kept, the play menu's first entry asks with menu
		// 14; the bottom-left tap agrees, putting lastSlot back to 1 and the score to 0.
		GameScreen.paused = true;
		GameScreen.lastSlot = 4;
		GameScreen.totalScore = 300;
		mainMenuItem(1);
		key("ok");
		assertTrue(waitFor(() -> gs().currentMenuId == 14, 5000));
		tap(40, 300);
		assertTrue(waitFor(() -> GameScreen.state != 5, 5000));
		assertEquals(1, GameScreen.lastSlot);
		assertEquals(0, GameScreen.totalScore);
		assertEquals(0, GameScreen.getMode());
	}

	@Test
	public void j8ContinueResumesTheSavedStory()
	{
		toMainMenu(false);
		GameScreen.musicLevel = 5;
		GameScreen.lastSlot = 3;
		GameScreen.paused = true;
		GameScreen.totalScore = 1234;
		// Record 1 is written here, and after stop and a fresh toMainMenu lastSlot reads 3 again,
		// so it came back from the record.
		CommandQueue.save(1);
		stop();
		toMainMenu(false);
		assertEquals(3, GameScreen.lastSlot);
		mainMenuItem(1);
		assertTrue(waitFor(() -> gs().currentMenuId == 0, 5000));
		assertEquals(20, gs().currentMenu[gs().getMenuItemOffset(1) + 1]);
		key("ok");
		assertTrue(waitFor(() -> GameScreen.state != 5, 5000));
		assertEquals(3, GameScreen.lastSlot);
		assertEquals(1234, GameScreen.totalScore);
		assertEquals(0, GameScreen.getMode());
		assertEquals(4, gs().menuTable[0][0]);
	}

	@Test
	public void j9LevelSelectOffersOnlyTheLevelsReached()
	{
		toMainMenu(false);
		// With musicLevel at 3 the level menu, 7, lists three entries; down from 1 runs 2, 3 and
		// wraps to 1, and up from 1 wraps to 3.
		GameScreen.musicLevel = 3;
		mainMenuItem(1);
		key("down");
		key("ok");
		assertTrue(waitFor(() -> gs().currentMenuId == 7, 5000));
		assertEquals(3, GameMenu.itemCount);
		for(int expected : new int[] {2, 3, 1})
		{
			key("down");
			assertEquals(expected, gs().selectedIndex);
		}
		key("up");
		assertEquals(3, gs().selectedIndex);
		key("ok");
		assertTrue(waitFor(() -> GameScreen.state != 5, 5000));
		assertEquals(1, GameScreen.getMode());
		assertEquals(3, GameScreen.selectedFlag);
	}

	@Test
	public void j10AndJ52VibrationIsToggledSavedAndRestored()
	{
		toMainMenu(false);
		mainMenuItem(2);
		assertTrue(waitFor(() -> gs().currentMenuId == 1, 5000));
		// The second entry of options menu 1 toggles vibration; back returns to menu 6 and writes
		// record 0 as the single byte 1, which a restart reads back.
		key("down");
		key("ok");
		assertTrue(GameScreen.vibrationEnabled);
		key("back");
		assertTrue(waitFor(() -> gs().currentMenuId == 6, 5000));
		assertArrayEquals(new byte[] {1}, gs().loadRecord(0));
		stop();
		start();
		waitState(1);
		assertTrue(GameScreen.vibrationEnabled);
	}

	@Test
	public void j11HighScoreTablesStepThroughTheLevels()
	{
		toMainMenu(false);
		mainMenuItem(4);
		assertTrue(waitFor(() -> gs().currentMenuId == 4, 5000));
		assertEquals(0, GameMenu.selectedRow);
		// Rows wrap: right from 0 gives 1, left twice gives 0 then 12, and row r is labelled by
		// string r + 3.
		key("right");
		assertEquals(1, GameMenu.selectedRow);
		key("left");
		key("left");
		assertEquals(12, GameMenu.selectedRow);
		assertEquals("Level 12", gs().getString(GameMenu.selectedRow + 3));
	}

	@Test
	public void j12ResetScoresRestoresTheDefaults()
	{
		toMainMenu(false);
		GameScreen.highScores[0] = 99999;
		GameScreen.highScoreNames[0] = 'Z';
		// Saving the changed score first means the later check of record 2 shows that the reset
		// rewrote the record too.
		CommandQueue.save(2);
		mainMenuItem(2);
		key("down");
		key("down");
		key("ok");
		assertTrue(waitFor(() -> gs().currentMenuId == 2, 5000));
		tap(40, 300);
		assertTrue(waitFor(() -> GameScreen.state == 4, 5000));
		assertTrue(waitState(5));
		assertEquals(5000, GameScreen.highScores[0]);
		assertEquals('A', GameScreen.highScoreNames[0]);
		assertEquals('A', gs().loadRecord(2)[0]);
	}

	@Test
	public void j13HelpShowsItsRowsAndAboutDarkens()
	{
		toMainMenu(false);
		mainMenuItem(3);
		assertTrue(waitFor(() -> gs().currentMenuId == 9, 5000));
		assertEquals(3, GameMenu.rowText.length);
		assertNotNull(GameMenu.rowImages[0]);
		assertNull(GameMenu.rowImages[2]);
		key("back");
		mainMenuItem(5);
		assertTrue(waitFor(() -> gs().currentMenuId == 5, 5000));
		assertTrue(GameMenu.showOverlay);
		assertTrue(waitFor(() -> (GameScreen.fadeTable[0] >>> 24) > 0x40, 5000));
	}

	@Test
	public void j14ExitFinishesTheActivity()
	{
		toMainMenu(false);
		key("back");
		// Back opens exit menu 11 rather than leaving at once; the message names the menu and
		// state if it never appears.
		assertTrue("menu " + gs().currentMenuId + " state " + GameScreen.state, waitFor(() -> gs().currentMenuId == 11, 5000));
		tap(40, 300);
		assertTrue(waitFor(() -> AppHost.finished, 10000));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void j15TheLoadingBarShowsWhileLoading()
	{
		start();
		waitState(10);
		tap(440, 300);
		assertTrue(waitFor(() -> GameScreen.state == 4 && gs().isBusy() == false, 5000));
		// With rowHeight 20, as j2 checks, (20 - 1) >> 1 is 9, so a view 320 pixels high is
		// sampled at row 311.
		int bar = gs().getHeight() - (GameScreen.rowHeight - 1 >> 1);
		int colour = screen().getPixel(240, bar);
		// The bar's dark or light green, as the view shows it.
		assertTrue(Integer.toHexString(colour), (colour >> 8 & 0xFF) > 0x80 && (colour & 0xFF) < 0x30 && (colour >> 16 & 0xFF) > 0x60);
	}

	@Test
	public void j50EachScreenLoopsItsMusicAndNoneWhenOff()
	{
		toMainMenu(true);
		// With sound on the menu plays media 21; each player holding 21 must be playing and
		// looping, checked on the MediaPlayer read from its private field.
		assertEquals(21, music());
		for(int i = 0; i < 5; i++)
		{
			if(gs().players[i] != null && gs().mediaIds[i] == 21)
			{
				MediaPlayer platform = ReflectionHelpers.getField(gs().players[i], "mediaPlayer");
				assertTrue(platform.isPlaying() && platform.isLooping());
			}
		}
		stop();
		start();
		waitState(10);
		tap(40, 300);
		assertTrue(waitState(3));
		// Answering yes gives the intro media 20, and a menu reached with toMainMenu(false) plays
		// nothing, which music reports as -1.
		assertTrue(waitFor(() -> music() == 20, 5000));
		stop();
		toMainMenu(false);
		assertEquals(-1, music());
	}
}
