/*
 * Starts the whole game through GameLauncher and checks that the renderer draws on GameApp.screen,
 * that the state leaves 0 with the loading text set, and that a real picture appears in the
 * window. tearDown stops the game after each test.
 */
package com.WelroFen;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gfx.Renderer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartTest
{
	@After
	public void tearDown()
	{
		GameLauncher.stop();
	}

	@Test
	public void theGameThreadLeavesState0AndPaintsAFrame()
	{
		GameLauncher.start();
		assertSame(GameApp.screen, Renderer.canvas);
		assertTrue(GameLauncher.waitFor(() -> GameScreen.state != 0, 20000));
		assertEquals("Loading...", GameScreen.loadingText);
		assertTrue(GameLauncher.waitFor(StartTest::showsAPicture, 20000));
	}

	/** Whether the window shows 480 pixels across in more than one colour. */
	static boolean showsAPicture()
	{
		Bitmap shown = GameLauncher.screen();
		Set<Integer> colours = new HashSet<Integer>();
		// Every other pixel of the 480 by 320 window is sampled; more than one colour means
		// something beyond a flat fill was shown.
		for(int y = 0; y < 320; y += 2)
			for(int x = 0; x < 480; x += 2) colours.add(shown.getPixel(x, y));
		return shown.getWidth() == 480 && colours.size() > 1;
	}
}
