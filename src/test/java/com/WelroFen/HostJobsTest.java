/*
 * Plays the real game through the activity with GameLauncher's helpers to check what the host
 * adds. The features checked are vibration on damage, the crash screen, shutdown and reboot,
 * rotation, volume keys and the debug overlay. Each test boots its own activity. tearDown clears
 * the static debug flags, which outlive the activity, and then stops the game thread, so the next
 * test starts clean.
 */
package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

/** What the host adds to play (J51, J54-J57, J60), through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class HostJobsTest
{
	@After
	public void tearDown()
	{
		DebugOverlay.debugFlags = 0;
		stop();
	}

	@Test
	public void j51DamageBuzzesWhenVibrationIsOn()
	{
		// Before the level select, the test goes into menu 1, chooses an entry and returns to menu
		// 6, so the option set there is in force during play.
		toMainMenu(false);
		MenuJobsTest.mainMenuItem(2);
		waitFor(() -> GameApp.screen.currentMenuId == 1, 5000);
		key("down");
		key("ok");
		key("back");
		waitFor(() -> GameApp.screen.currentMenuId == 6, 5000);
		selectLevel(1);
		waitState(6);
		ShadowVibrator vibrator = shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(0, vibrator.getMilliseconds());
		PlayerActor p = Level.getActivePlayer();
		// getOriginY is read as the player's health: the test expects it to drop once the player
		// walks into damage.
		int health = p.getOriginY();
		walkTo(16.6);
		// Waits for object 70's layer to reach the given value before walking on into it.
		waitFor(() -> ObjectJobsTest.object(70).getLayer() == 1073741830, 6000);
		walkTo(18.5);
		assertTrue(waitFor(() -> p.getOriginY() < health, 2000));
		assertTrue(vibrator.getMilliseconds() > 0);
	}

	@Test
	public void j54AnExceptionInPlayShowsTheCrashScreenNamingTheState()
	{
		playLevel(1);
		// An actor whose refresh throws is added mid-play. The game must switch to state 9 with
		// status text made of the state at the crash (6) and the message.
		Level.addObject(new Walker(69, 0, 0, 0, 9, 5)
		{
			@Override
			public void refresh()
			{
				throw new IllegalStateException("broken");
			}
		});
		assertTrue(waitFor(() -> GameScreen.state == 9, 5000));
		assertEquals("state: 6 broken", GameApp.screen.statusText);
		idle(300);
		// After 300 ms more, the crash screen still holds.
		assertEquals(9, GameScreen.state);
	}

	@Test
	public void j55LeavingEndsTheGameAndItsSoundAndAReturnBootsAgain()
	{
		toMainMenu(true);
		GameScreen screen = GameApp.screen;
		// toMainMenu(true) answers yes to the sound question, so music is playing before the stop.
		assertNotEquals(-1, music());
		// The thread is kept here so its liveness can still be checked after stop.
		Thread game = GameScreen.gameThread;
		stop();
		assertFalse(game.isAlive());
		assertTrue(activity.isFinishing());
		// 400 is the playing state that music() looks for, so no player may still be playing.
		for(int i = 0; i < 5; i++) assertTrue(screen.players[i] == null || screen.players[i].getState() != 400);
		start();
		assertTrue(waitState(1));
		// The reboot starts at splash state 1 with a new GameScreen.
		assertNotSame(screen, GameApp.screen);
	}

	@Test
	public void j56ARotationKeepsTheGameAndScalesThePointer()
	{
		start();
		// Unlike toMainMenu, each splash is tapped with no 2-second guard.
		for(int splash : new int[] {1, 2, 11})
		{
			waitState(splash);
			tap(240, 150);
		}
		waitState(10);
		GameScreen screen = GameApp.screen;
		RuntimeEnvironment.setQualifiers("w960dp-h640dp-land-mdpi");
		// The window doubles to 960x640. The asserts below require the same activity and screen to
		// survive the configuration change.
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		idle(300);
		assertSame(activity, controller.get());
		assertSame(screen, GameApp.screen);
		View view = screen.getView();
		assertEquals(960, view.getWidth());
		// The No of the sound question, at (440, 300) of the game's 480x320.
		tap(880, 600);
		assertTrue(waitState(3));
		// The tap at doubled coordinates answered No, so sound stays off.
		assertFalse(GameScreen.soundEnabled);
	}

	@Test
	public void j57VolumeKeysAreTakenFromTheGame()
	{
		toMainMenu(true);
		assertNotEquals(-1, music());
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// Two passes check volume-up with the music flag off and then on.
		for(boolean playing : new boolean[] {false, true})
		{
			// Robolectric's AudioManager does not see the sound that its MediaPlayer plays.
			shadowOf(audio).setIsMusicActive(playing);
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
			// onKeyDown returns true, so the activity consumes the volume key either way.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
			key("voldown");
			// The volume keys leave the game on the main menu, state 5.
			assertEquals(5, GameScreen.state);
		}
	}

	@Test
	public void j60TheDebugOverlayDrawsWhatItsFlagsSelect()
	{
		playLevel(1);
		// Before any flags are set, the pixel under the Right button is not opaque red.
		assertNotEquals(0xFFFF0000, screen().getPixel(RIGHT[0], RIGHT[1]));
		DebugOverlay.debugFlags = 0x40 | 0x08;
		idle(1500);
		Bitmap shown = screen();
		// With these flags set, after 1.5 s the overlay paints that pixel opaque red and the frame
		// rate is being counted.
		assertEquals(0xFFFF0000, shown.getPixel(RIGHT[0], RIGHT[1]));
		assertTrue(DebugOverlay.fps > 0);
	}
}
