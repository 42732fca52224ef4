package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules that play rests on: collision bits, damage, and triggers, on the first level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PlayRulesTest
{
	@After
	public void tearDown()
	{
		stop();
	}

	static boolean hasTrigger(int type, int col)
	{
		for(short[] t : Level.triggers) if(t != null && t[0] == type && t[2] == col) return true;
		return false;
	}

	@Test
	public void aDownwardSweepStopsOnlyAtTheMaskedBitsAndSeesTheHazard()
	{
		playLevel(1);
		// Paused, the game thread leaves Collision's shared offset alone.
		hold(PAUSE[0], PAUSE[1], 120);
		assertTrue(waitFor(() -> GameLoop.getMode() == 1, 3000));
		int tile = GameUtil.tileSize;
		// Half a tile down from three quarters above the floor at column 5: the floor's top.
		int hit = Collision.sweepVertical(5 * tile + tile / 2, 9 * tile + tile * 3 / 4, tile / 2, tile, tile / 2, (short)2);
		assertTrue((hit & 2) != 0);
		assertEquals(-tile / 4, Collision.offsetY);
		Collision.sweepVertical(5 * tile + tile / 2, 9 * tile + tile * 3 / 4, tile / 2, tile, tile / 2, (short)0);
		assertEquals(0, Collision.offsetY);
		// In the pit at column 27 nothing holds, and the bottom row hurts.
		hit = Collision.sweepVertical(27 * tile + tile / 2, 10 * tile + tile / 2, tile / 2, tile, tile, (short)2);
		assertEquals(0, hit & 2);
		assertTrue((hit & 8) != 0);
	}

	@Test
	public void damageSkipsTheHurtWindowUnlessForced()
	{
		PlayerActor p = playLevel(1);
		int health = p.getOriginY();
		p.takeDamage(34, false);
		p.takeDamage(34, false);
		assertEquals(health - 34, p.getOriginY());
		p.takeDamage(10, true);
		assertEquals(health - 44, p.getOriginY());
		assertTrue(waitFor(() -> !p.hurt, 5000));
		p.takeDamage(34, false);
		assertEquals(health - 78, p.getOriginY());
	}

	@Test
	public void aHintTriggerFiresOnceAndASpotTriggerOnEveryPass()
	{
		playLevel(1);
		assertTrue(hasTrigger(17, 4));
		walkTo(5.5);
		assertFalse(hasTrigger(17, 4));
		assertTrue(hasTrigger(30, 3));
		assertEquals(1, GameLoop.slot);
	}
}
