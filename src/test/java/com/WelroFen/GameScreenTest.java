/*
 * Unit tests of three GameScreen jobs: editing menu tables, ranking high scores and encoding
 * indexed images. Each test runs on a fresh screen after StateReset clears the statics. Native
 * graphics mode gives Image real pixels to read back.
 */
package com.WelroFen;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import gfx.Image;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest
{
	private GameScreen screen;

	@Before
	public void setUp()
	{
		StateReset.resetAll();
		screen = new GameScreen();
	}

	@Test
	public void menuItemsAreInsertedFoundAndRemovedByEntry()
	{
		// A label, one item and a label, as the story menu.
		int[] menu = {3, 0, 2, 0x04, 16, 1, 0x20000, 0x3000104, 28, -1, 0x400000, 0x04, 17, 0, 0x30000};
		// A clone is installed so that the untouched original can be compared after the removal.
		screen.menuTable = new int[][] {menu.clone()};
		screen.insertMenuItem(0, 1, screen.makeMenuItem(20, 0x100, 0x500000));
		// Inserting at position 1 raises the item count in the menu's first int from 3 to 4.
		assertEquals(4, screen.menuTable[0][0]);
		assertEquals(7, screen.findMenuItem(0, 1));
		// The new entry occupies four ints at offsets 7 to 10.
		assertArrayEquals(new int[] {0x3000104, 20, -1, 0x500000}, java.util.Arrays.copyOfRange(screen.menuTable[0], 7, 11));
		// Later entries shift by those four ints: entry 2 moves to 11 and entry 3 to 15. Asking
		// past the last entry gives -1.
		assertEquals(11, screen.findMenuItem(0, 2));
		assertEquals(15, screen.findMenuItem(0, 3));
		assertEquals(-1, screen.findMenuItem(0, 4));
		// getMenuItemOffset reads the current menu, so currentMenuId must select table 0 first.
		screen.currentMenuId = 0;
		assertEquals(11, screen.getMenuItemOffset(2));
		screen.removeMenuItem(0, 1);
		// Removing entry 1 gives back the exact original array.
		assertArrayEquals(menu, screen.menuTable[0]);
	}

	@Test
	public void aScoreIsInsertedAtItsRankAndPushesTheRestDown()
	{
		// Fills the table at highScores[5..9] with 1000, 800, 600, 400 and 200. Names are four
		// chars each at 20 + 4 * rank: ABCD, BBCD, CBCD, DBCD and EBCD.
		for(int r = 0; r < 5; r++)
		{
			GameScreen.highScores[5 + r] = 1000 - 200 * r;
			"ABCD".getChars(0, 4, GameScreen.highScoreNames, 20 + 4 * r);
			GameScreen.highScoreNames[20 + 4 * r] = (char)('A' + r);
		}
		// 199 is below the lowest score of 200, so it is not entered.
		assertFalse(screen.addHighScore(199, "ZZZZ".toCharArray(), 1));
		// 600 ties rank 2 and goes in ahead of the existing 600. CBCD and DBCD each move down one
		// place, and the 200 with its name EBCD falls off the end.
		assertTrue(screen.addHighScore(600, "NEW\0".toCharArray(), 1));
		assertArrayEquals(new int[] {1000, 800, 600, 600, 400}, java.util.Arrays.copyOfRange(GameScreen.highScores, 5, 10));
		assertEquals("NEW\0", new String(GameScreen.highScoreNames, 28, 4));
		assertEquals("CBCD", new String(GameScreen.highScoreNames, 32, 4));
		assertEquals("DBCD", new String(GameScreen.highScoreNames, 36, 4));
		// The table at index 0 is not touched by an insertion into the table starting at 5.
		assertEquals(0, GameScreen.highScores[0]);

		// Level select plays the table of the selected level.
		GameScreen.mode = 1;
		GameScreen.selectedFlag = 1;
		// With mode 1 and selectedFlag 1, a qualifying score sets scoreIndex to 5, the top slot of
		// the table filled above.
		assertTrue(screen.isHighScore(1000, 7));
		assertEquals(5, GameScreen.scoreIndex);
	}

	@Test
	public void encodeImageMakesAPngOfTheIndexedPixels()
	{
		byte[] palette = {(byte)0xFF, 0, 0, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x80, 0, 0, 0, 0, 0};
		byte[] pixels = {0, 1, 2, 1, 0, 2};
		// Palette entries are three bytes and pixels hold palette indices. In this call every
		// pixel comes out with full alpha.
		Image opaque = screen.encodeImage(3, 2, 8, new byte[] {(byte)0xFF, 0, 0, (byte)0xFF, (byte)0xFF, 1, 2, 3}, new byte[] {0, 1, 1, 1, 0, 0}, false);
		int[] rgb = new int[6];
		// MIDP getRGB order: buffer, offset, scan length, x, y, width, height. So a 3x2 region
		// fills rgb row by row.
		opaque.getRGB(rgb, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(new int[] {0xFF0000FF, 0xFF010203, 0xFF010203, 0xFF010203, 0xFF0000FF, 0xFF0000FF}, rgb);

		Image alpha = screen.encodeImage(3, 2, 8, palette, pixels, false);
		alpha.getRGB(rgb, 0, 3, 0, 0, 3, 2);
		// With this palette, pixels of index 2 read back as 0, fully transparent, while indices 0
		// and 1 stay opaque.
		assertArrayEquals(new int[] {0xFF0000FF, 0xFFFF8000, 0, 0xFFFF8000, 0xFF0000FF, 0}, rgb);
	}
}
