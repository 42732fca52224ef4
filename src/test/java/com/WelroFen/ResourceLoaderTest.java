/*
 * Checks GameScreen's loader against the real raw data: sizes and key mappings from the resource
 * map, font glyph lookup and measuring, wrapping a text block into lines, and menu selection.
 * setUp builds the test host and resets shared state before it creates a fresh screen and loads
 * the resource map, so every loader call in the tests reads that map.
 */
package com.WelroFen;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.GameActivity;
import app.TestHost;

/** The loader rules the jobs rest on, on the real data, without the game thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceLoaderTest
{
	private GameScreen screen;

	@Before
	public void setUp()
	{
		Robolectric.buildActivity(TestHost.class).setup();
		StateReset.resetAll();
		screen = new GameScreen();
		screen.loadResourceMap();
	}

	private static int fileLength(String name) throws Exception
	{
		try(InputStream in = GameActivity.getRawStream(name))
		{
			return in.readAllBytes().length;
		}
	}

	@Test
	public void theResourceMapSizesLooseResourcesAndMapsKeys() throws Exception
	{
		// Id 260 is a loose PNG, so its bytes must match the raw file's length and begin with the
		// PNG signature bytes 0x89 and 'P'.
		byte[] splash = screen.loadResourceBytes(260);
		assertEquals(fileLength("/ur260"), splash.length);
		assertEquals((byte)0x89, splash[0]);
		assertEquals('P', splash[1]);
		// An id nobody loads has no file and reads as nothing.
		assertEquals(0, screen.loadResourceBytes(30).length);
		assertEquals("Loading...", new String(screen.loadResourceBytes(0)));
		// The map's key table pairs -5 with 0x100000 and -6 with 0x2000000; 48 is not a key, so
		// the lookup gives -1.
		assertEquals(0x100000, screen.findMapped(-5));
		assertEquals(0x2000000, screen.findMapped(-6));
		assertEquals(-1, screen.findMapped(48));
		// Menu 7, the level list, starts with its entry count 14: a confirm label, twelve levels
		// and a back label.
		assertEquals(16, screen.menuTable.length);
		assertEquals(14, screen.menuTable[7][0]);
	}

	@Test
	public void fontGlyphsAreFoundAndMeasured()
	{
		int body = screen.loadFont(229, -1);
		int large = screen.loadFont(235, -1);
		// Codes start at 33, so 'A' (65) is glyph 32; é lies outside the table.
		assertEquals('A' - 33, screen.findGlyph(body, 'A'));
		assertEquals(-1, screen.findGlyph(body, '\u00e9'));
		assertEquals(20, screen.getFontHeight(body));
		assertEquals(30, screen.getFontHeight(large));
		// A space is the table's space width plus the extra spacing; a glyph its frame width plus it.
		assertEquals(20 / 3 + 1, screen.glyphAdvance(body, ' '));
		int a = screen.glyphAdvance(body, 'A');
		assertEquals(screen.getFrameMetric(screen.glyphMetric[body], 'A' - 33, 0, 6) + 1, a);
		assertEquals(2 * a + screen.glyphAdvance(body, ' '), screen.measureText(body, "A A"));
		assertTrue(screen.glyphAdvance(large, 'A') > a);
	}

	@Test
	public void aTextBlockBreaksAtItsHyphenPoint()
	{
		int font = screen.loadFont(229, -1);
		String text = "aaaa bbbbcccc";
		// Built by hand: flags 1 | 4 in byte 0, the text length in byte 2, a 1 in byte 4, the text
		// from byte 5 and a closing 9.
		byte[] block = new byte[3 + 2 + text.length() + 1];
		block[0] = 1 | 4;
		block[2] = (byte)text.length();
		block[4] = 1;
		for(int i = 0; i < text.length(); i++) block[5 + i] = (byte)text.charAt(i);
		block[5 + text.length()] = 9;
		// The width fits exactly "aaaa bbbb-", so the break falls inside the second word with a
		// hyphen and "cccc" moves down; at width 1000 the text stays on one line.
		String[] lines = screen.wrapLines(block, font, screen.measureText(font, "aaaa bbbb-"));
		assertArrayEquals(new String[] {"aaaa bbbb-", "cccc"}, lines);
		assertArrayEquals(new String[] {text}, screen.wrapLines(block, font, 1000));
		assertEquals(text, screen.readString(block));
	}

	@Test
	public void menuSelectionSkipsEntriesThatAreNotSelectable()
	{
		// Options: a label, Sound, Vibration, Reset scores, a label.
		screen.selectMenu(1, 3840, false);
		// Index 0 of menu 1 is a label, so selection starts on Sound at 1.
		assertEquals(1, screen.selectedIndex);
		// With wrapping on, up from 1 goes round to 3 and down from 3 back to 1, skipping the
		// labels at both ends.
		screen.moveSelection(-1, 3840, true);
		assertEquals(3, screen.selectedIndex);
		screen.moveSelection(1, 3840, true);
		assertEquals(1, screen.selectedIndex);
		screen.moveSelection(2, 3840, true);
		assertEquals(3, screen.selectedIndex);
		// Without wrapping, a move past the last selectable entry leaves the selection where it
		// is.
		screen.moveSelection(1, 3840, false);
		assertEquals(3, screen.selectedIndex);
	}
}
