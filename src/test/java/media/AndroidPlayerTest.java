/*
 * Checks AndroidPlayer's states, listener events and loop counts against the Robolectric
 * MediaPlayer shadow. Every media source reports a 1000 ms length, and the listener records each
 * event's name for the assertions.
 */
package media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerTest
{
	private final List<String> events = new ArrayList<String>();
	private AndroidPlayer player;

	@Before
	public void setUp() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = new AndroidPlayer(7);
		player.addPlayerListener((p, event, data) -> events.add(event));
	}

	private ShadowMediaPlayer platform()
	{
		// The private mediaPlayer field is read by reflection to reach its shadow.
		return shadowOf((MediaPlayer)ReflectionHelpers.getField(player, "mediaPlayer"));
	}

	@Test
	public void startStopAndCloseRunTheStatesAndTellListeners() throws Exception
	{
		// States seen here: 100 created, 400 started, 300 stopped, 0 closed.
		assertEquals(100, player.getState());
		player.start();
		assertEquals(400, player.getState());
		assertTrue(platform().isReallyPlaying());
		player.stop();
		assertEquals(300, player.getState());
		assertFalse(platform().isReallyPlaying());
		player.start();
		ShadowMediaPlayer platform = platform();
		player.close();
		// A second close changes nothing and adds no event.
		player.close();
		assertEquals(0, player.getState());
		assertEquals(ShadowMediaPlayer.State.END, platform.getState());
		assertEquals(List.of("started", "stopped", "started", "closed"), events);
		try
		{
			player.start();
			fail("a closed player refuses");
		}
		catch(IllegalStateException expected) {}
	}

	@Test
	public void loopCountRepeatsThenEnds() throws Exception
	{
		player.setLoopCount(2);
		player.start();
		try
		{
			player.setLoopCount(3);
			fail("refused while started");
		}
		catch(IllegalStateException expected) {}
		// With 1000 ms media, the first 1100 ms passes one end and a replay; the next ends the
		// second and last play, giving two endOfMedia events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(platform().isReallyPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(platform().isReallyPlaying());
		assertEquals(List.of("started", "endOfMedia", "endOfMedia"), events);
		// Played out, it is stopped, and plays again without a stop.
		assertEquals(300, player.getState());
		player.setLoopCount(1);
		player.start();
		assertTrue(platform().isReallyPlaying());
	}

	@Test
	public void endlessLoopIsLeftToThePlatform() throws Exception
	{
		// A count of -1 is handed to the platform's looping flag, which a later count of 1 clears
		// again; 0 is refused.
		player.setLoopCount(-1);
		player.start();
		assertTrue(((MediaPlayer)ReflectionHelpers.getField(player, "mediaPlayer")).isLooping());
		player.stop();
		player.setLoopCount(1);
		player.start();
		assertFalse(((MediaPlayer)ReflectionHelpers.getField(player, "mediaPlayer")).isLooping());
		try
		{
			player.setLoopCount(0);
			fail("0 is not a loop count");
		}
		catch(IllegalArgumentException expected) {}
	}
}
