/*
 * Tests that CommandQueue saves settings, progress and high scores to record stores and loads them
 * back, and that a queued command list drains to idle. Each test builds the TestHost activity
 * first, so AppHost.activity is set. It then clears static state with StateReset and creates a
 * GameScreen before touching GameScreen's statics.
 */
package com.WelroFen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;
import storage.RecordStore;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest
{
	@Test
	public void settingsProgressAndScoresSurviveSaveAndLoad() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		StateReset.resetAll();
		new GameScreen();
		GameScreen.vibrationEnabled = true;
		GameScreen.musicLevel = 7;
		GameScreen.lastSlot = 4;
		GameScreen.paused = true;
		GameScreen.totalScore = 0x123456;
		// Writing at both ends of the name and score tables (0 and 259, 0 and 64) checks that
		// whole tables are stored, not only their first entries.
		GameScreen.highScoreNames[0] = 'Q';
		GameScreen.highScoreNames[259] = 'Z';
		GameScreen.highScores[0] = 0xFEDCBA;
		GameScreen.highScores[64] = 0xBEEF;
		for(int slot = 0; slot < 3; slot++)
		{
			CommandQueue.save(slot);
			// Saving the same slot twice must still leave one record in that slot's store ("BRRS1"
			// for slot 0), so a save replaces the record rather than adding one.
			CommandQueue.save(slot);
			assertEquals(1, RecordStore.openRecordStore("BRRS" + (slot + 1), false).getNumRecords());
		}

		// Clearing memory here means every asserted value below can only come from the stores.
		StateReset.resetAll();
		new GameScreen();
		assertTrue(CommandQueue.load());
		assertTrue(GameScreen.vibrationEnabled);
		assertEquals(7, GameScreen.musicLevel);
		assertEquals(4, GameScreen.lastSlot);
		assertTrue(GameScreen.paused);
		assertEquals(0x123456, GameScreen.totalScore);
		assertEquals('Q', GameScreen.highScoreNames[0]);
		assertEquals('Z', GameScreen.highScoreNames[259]);
		assertEquals(0xFEDCBA, GameScreen.highScores[0]);
		assertEquals(0xBEEF, GameScreen.highScores[64]);
	}

	@Test
	public void progressAtTheFirstLevelIsNotResumed() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		StateReset.resetAll();
		new GameScreen();
		GameScreen.lastSlot = 1;
		GameScreen.paused = true;
		GameScreen.totalScore = 500;
		// Stage 1 was saved as paused, yet after loading, paused reads false: progress at the
		// first level is not resumed.
		for(int slot = 0; slot < 3; slot++) CommandQueue.save(slot);
		StateReset.resetAll();
		new GameScreen();
		assertTrue(CommandQueue.load());
		assertFalse(GameScreen.paused);
	}

	@Test
	public void undoingAListPassesItsPlaceholderAndTheUnitsThatAreNotLoaded() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		StateReset.resetAll();
		new GameScreen();
		CommandQueue.init();
		CommandQueue.enqueueWithFlag(CommandQueue.getCommandsFor(5), true);
		assertTrue(CommandQueue.start());
		// At most 20 advance calls, so a queue that never drains fails the assertion instead of
		// hanging the test.
		for(int i = 0; i < 20 && !CommandQueue.isIdle(); i++) CommandQueue.advance();
		assertTrue(CommandQueue.isIdle());
	}
}
