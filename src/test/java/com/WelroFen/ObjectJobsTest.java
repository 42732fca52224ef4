package com.WelroFen;

import static com.WelroFen.GameLauncher.*;
import static com.WelroFen.ScriptJobsTest.answerKeys;
import static com.WelroFen.ScriptJobsTest.missKeys;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The enemies and objects of the levels (J25-J36), played through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ObjectJobsTest
{
	@After
	public void tearDown()
	{
		stop();
	}

	/** The first object of the level with the type code, or null. */
	static GameObject object(int id)
	{
		for(GameObject o : Level.getObjects()) if(o != null && o.getId() == id) return o;
		return null;
	}

	/** Watches an object's layer for a while and says whether it took the given value. */
	static boolean seesLayer(GameObject o, int layer, long ms)
	{
		return waitFor(() -> o.getLayer() == layer, ms);
	}

	@Test
	public void j25AndJ44TheHunterTakesHitsAndAfterAWrongKeyTheFightGoesOnToTheTally()
	{
		PlayerActor p = playLevel(2);
		Actor hunter = dropTheHunter(p);
		assertTrue(waitFor(() -> Camera.getTarget() == hunter, 3000));
		assertTrue(waitFor(() -> Camera.getTarget() == p && !EventQueue.isPlaying(), 15000));
		// Hits are counted; the fourth opens the key quick-time event.
		fight(hunter, () -> GameLoop.hasFlag(16));
		assertTrue(GameLoop.hasFlag(16));
		// A wrong key shows the X; when it ends the player is let go and the hunter recovers.
		missKeys();
		assertTrue(waitFor(() -> !GameLoop.hasFlag(16), 5000));
		double at = column();
		hold(LEFT[0], LEFT[1], 300);
		assertTrue(column() < at - 0.2);
		// The fight goes on, and right keys beat the hunter: the level ends in the tally.
		long end = System.currentTimeMillis() + 120000;
		while(hunter.getOriginY() > 0 && System.currentTimeMillis() < end)
		{
			fight(hunter, () -> GameLoop.hasFlag(16) || hunter.getOriginY() <= 0);
			int lives = p.getBounceCount();
			if(GameLoop.hasFlag(16))
			{
				// The keys' hit counts only after the hunter's recovery from the fourth hit.
				waitFor(() -> !hunter.recovering, 2000);
				try
				{
					answerKeys();
				}
				catch(AssertionError e)
				{
					// A hit that fells the player while the keys show closes them, and the fight starts over.
					if(p.getBounceCount() == lives) throw e;
				}
			}
			waitFor(() -> !GameLoop.hasFlag(16), 5000);
		}
		assertTrue(waitFor(() -> GameLoop.getMode() == 3, 10000));
	}

	/** Climbs the ledge wall, switches the trap off at its prompt and walks on until the hunter's trigger drops it in. */
	static Actor dropTheHunter(PlayerActor p)
	{
		answerTheTrapPrompt(p);
		assertTrue(waitFor(() -> object(73).getLayer() == 0 && Camera.getTarget() == p && Camera.syncState(), 10000));
		walkTo(24.4);
		press(RIGHT);
		waitFor(() -> object(72) != null, 3000);
		release();
		return (Actor)object(72);
	}

	/** Climbs level 2's ledge wall, walks to the trap's prompt and presses Action there. */
	static void answerTheTrapPrompt(PlayerActor p)
	{
		overTheLedge(p);
		assertTrue(walkUntil(21.5, () -> GameLoop.hasFlag(32)));
		hold(ACTION[0], ACTION[1], 120);
	}

	/** Walks right into the ledge wall, hangs on its corner and climbs onto it. */
	static void overTheLedge(PlayerActor p)
	{
		press(RIGHT);
		waitFor(() -> p.getLayer() == 5, 10000);
		press(UP);
		waitFor(() -> p.getLayer() == 0, 3000);
		release();
	}

	/** Walks up to the enemy and attacks it until the condition holds (or 40 s pass). */
	static void fight(Actor enemy, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 40000;
		while(!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			double dx = enemy.getTileX() / 1024.0 - column();
			if(Math.abs(dx) < 1.6) hold(ACTION[0], ACTION[1], 80);
			else hold(dx > 0 ? RIGHT[0] : LEFT[0], RIGHT[1], 60);
			idle(20);
		}
	}

	@Test
	public void j26TheClimberChasesAndAttacksAfterAMissedPrompt()
	{
		PlayerActor p = playLevel(8);
		Actor climber = (Actor)object(79);
		walkTo(8.5);
		assertTrue(waitFor(() -> climber.switchFlag == 1, 3000));
		int x = climber.getTileX();
		assertTrue(waitFor(() -> climber.getTileX() != x, 5000));
		// Up the ladder to the platform at the climber's height; the jump for the coin meets the keys (mode 5).
		walkTo(13.4);
		press(UP);
		assertTrue(waitFor(() -> feet() == 5, 8000));
		release();
		walkTo(16.3);
		press(UP);
		assertTrue(waitFor(() -> GameLoop.hasFlag(16), 3000));
		release();
		assertEquals(5, ScriptedSequence.getMode());
		missKeys();
		// Level with the player once the prompt has ended, it attacks.
		assertTrue(waitFor(() -> climber.getLayer() == 18, 5000));
		assertTrue(waitFor(() -> p.getOriginY() == 80, 3000));
	}

	@Test
	public void j26TheClimberPassesTheHaltedPlayerWhichRunsOnAMissedLastKeyCostsALifeAndItsFallEndsTheLevel()
	{
		PlayerActor p = playLevel(8);
		Actor climber = (Actor)object(79);
		// The keys past the ledge (mode 6): it comes alongside, runs off right, and the player runs on by itself.
		assertTrue(walkUntil(39.8, () -> GameLoop.hasFlag(16)));
		assertEquals(6, ScriptedSequence.getMode());
		answerKeys();
		assertTrue(waitFor(() -> climber.getLayer() == 21, 10000));
		assertTrue(waitFor(() -> p.getMoveMode() == 1, 10000));
		// Back from the right, it meets the keys at column 68 (mode 9). A wrong key: it strikes the player down.
		assertTrue(waitFor(() -> GameLoop.hasFlag(16) && ScriptedSequence.getMode() == 9, 20000));
		missKeys();
		assertTrue(waitFor(() -> GameLoop.hasFlag(2), 10000));
		assertEquals(4, p.getBounceCount());
		idle(700);
		tap(240, 150);
		// Play goes on, the player running from the checkpoint, and the keys come again: struck, it falls
		// away and the level ends.
		assertTrue(waitFor(() -> !GameLoop.hasFlag(2) && p.getLayer() == 1 && p.getMoveMode() == 1, 3000));
		assertTrue(waitFor(() -> GameLoop.hasFlag(16) && ScriptedSequence.getMode() == 9, 20000));
		answerKeys();
		assertTrue(waitFor(() -> climber.getLayer() == 23, 10000));
		assertTrue(waitFor(() -> GameLoop.getMode() == 3, 10000));
	}

	@Test
	public void j27ABlockPushedOntoTheSwooperStartsItsChainAndItsFallEndsTheLevel()
	{
		PlayerActor p = playLevel(10);
		Actor swooper = (Actor)object(81);
		// Up the ladder; a walk that ends past it, or a knock from the patroller, is walked again.
		for(int i = 0; i < 3 && feet() >= 6.5; i++)
		{
			walkTo(23.5);
			press(UP);
			waitFor(() -> feet() < 6.5, 5000);
			release();
		}
		assertTrue(feet() < 6.5);
		assertTrue(waitFor(() -> feet() == 6 && p.getLayer() == 0, 3000));
		// The block on the platform goes over its edge onto the swooper below.
		press(RIGHT);
		assertTrue(waitFor(() -> swooper.getLayer() == 10, 10000));
		release();
		assertSame(swooper, Camera.getTarget());
		List<Integer> chain = new ArrayList<Integer>();
		waitFor(() -> {
			if(chain.isEmpty() || chain.get(chain.size() - 1) != swooper.getLayer()) chain.add(swooper.getLayer());
			return swooper.getLayer() == 0;
		}, 15000);
		assertEquals(Arrays.asList(10, 4, 26, 24, 25, 0), chain);
		// The rock from the prompt breaks its walkway: it falls onto the spikes, and the level ends.
		assertTrue(walkUntil(33.5, () -> GameLoop.hasFlag(32)));
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> swooper.getLayer() == 28, 10000));
		assertTrue(waitFor(() -> GameLoop.getMode() == 3, 10000));
	}

	@Test
	public void j30AfterTheLastParkedRockTheDropsStartOver()
	{
		playLevel(10);
		// As on a stage with two parked rocks, fewer than there is room for.
		Walker.pendingCount = 2;
		Arrays.fill(Walker.pending, 2, 5, null);
		walkTo(15.5);
		assertTrue(waitFor(() -> Walker.pendingIndex == 1, 10000));
		assertTrue(waitFor(() -> Walker.pendingIndex != 1, 10000));
		assertEquals(0, Walker.pendingIndex);
		assertEquals(6, GameScreen.state);
	}

	@Test
	public void j28TheFlyerComesAlongsideAndStrikesAfterItsPrompt()
	{
		PlayerActor p = playLevel(6);
		Actor flyer = (Actor)object(82);
		walkTo(10.5);
		assertTrue(waitFor(() -> flyer.switchFlag == 1, 3000));
		// The keys (mode 8) while it is alongside: after a miss it dives in and strikes.
		assertTrue(walkUntil(13.8, () -> GameLoop.hasFlag(16)));
		assertEquals(8, ScriptedSequence.getMode());
		missKeys();
		assertTrue(waitFor(() -> flyer.getLayer() == 3, 5000));
		assertTrue(waitFor(() -> p.getOriginY() == 80, 3000));
	}

	@Test
	public void j30APromptDropsTheRockOnItsRope()
	{
		PlayerActor p = playLevel(2);
		Walker rock = (Walker)object(67);
		int y = rock.getTileY();
		overTheLedge(p);
		walkTo(16.6);
		assertTrue(waitFor(() -> GameLoop.hasFlag(32), 3000));
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> rock.getTileY() > y + 1024, 5000));
		assertTrue(waitFor(() -> rock.getLayer() == 1073741827, 5000));
		assertEquals(10240, rock.getTileY());
	}

	@Test
	public void j32AndJ35TrapsAndSpikesCycleAndHurt()
	{
		PlayerActor p = playLevel(4);
		Walker spikes = (Walker)object(76);
		assertTrue(seesLayer(spikes, 0, 6000));
		assertTrue(seesLayer(spikes, 1073741832, 6000));
		walkTo(18.5);
		seesLayer(spikes, 1073741832, 6000);
		// Walking into the raised spikes costs a life.
		press(RIGHT);
		assertTrue(waitFor(() -> p.getBounceCount() == 4, 8000));
		release();
	}

	@Test
	public void j32APromptSwitchesItsTrapOnCamera()
	{
		playLevel(11);
		Walker trap = (Walker)object(70);
		assertEquals(0, trap.getLayer());
		assertTrue(walkUntil(4.5, () -> GameLoop.hasFlag(32)));
		hold(ACTION[0], ACTION[1], 120);
		assertTrue(waitFor(() -> Camera.getTarget() == trap, 3000));
		assertTrue(seesLayer(trap, 1073741830, 5000));
	}

	@Test
	public void j32APromptSwitchesItsTrapOffOnCamera()
	{
		PlayerActor p = playLevel(2);
		Walker trap = (Walker)object(73);
		assertEquals(1073741830, trap.getLayer());
		answerTheTrapPrompt(p);
		assertTrue(waitFor(() -> Camera.getTarget() == trap, 3000));
		assertTrue(seesLayer(trap, 0, 5000));
		// Back with the player, who walks over it unhurt.
		assertTrue(waitFor(() -> Camera.getTarget() == p && Camera.syncState(), 10000));
		walkTo(24.4);
		assertEquals(100, p.getOriginY());
	}

	@Test
	public void j32ATrapHurtsWhileItIsActive()
	{
		PlayerActor p = playLevel(1);
		GameObject trap = object(70);
		walkTo(16.6);
		assertTrue(seesLayer(trap, 1073741830, 6000));
		int health = p.getOriginY();
		walkTo(18.5);
		assertTrue(waitFor(() -> p.getOriginY() == health - 34, 2000));
	}

	@Test
	public void j33TheBlockOnTheGoalPlateEndsTheLevel()
	{
		playLevel(11);
		walkTo(8.5);
		press(RIGHT);
		assertTrue(waitFor(() -> GameLoop.getMode() == 3, 20000));
		release();
		assertEquals(12, GameApp.screen.currentMenuId);
	}

	@Test
	public void j33AndJ44ThePlateOnTheLedgeAsksForTheKeysBeforeItFalls()
	{
		PlayerActor p = playLevel(8);
		Walker plate = (Walker)object(74);
		walkTo(31.3);
		// Up both steps, on to the upper one's right end, and over the gap onto the ledge.
		press(RIGHT);
		assertTrue(waitFor(() -> feet() == 8, 5000));
		release();
		while(column() < 33.6 && feet() == 8) hold(RIGHT[0], RIGHT[1], 60);
		hold(UP_RIGHT[0], UP_RIGHT[1], 120);
		assertTrue(waitFor(() -> feet() == 7 && p.getLayer() == 0, 3000));
		press(RIGHT);
		assertTrue(waitFor(() -> GameLoop.hasFlag(16), 3000));
		release();
		assertEquals(1073741825, plate.getLayer());
		ScriptJobsTest.answerKeys();
		assertTrue(waitFor(() -> plate.getLayer() == 1073741827, 5000));
	}

	@Test
	public void j34ARunningConveyorCarriesThePlayer()
	{
		playLevel(4);
		walkTo(8.9);
		hold(UP_RIGHT[0], UP_RIGHT[1], 120);
		assertTrue(waitFor(() -> column() > 11.8, 4000));
	}

	@Test
	public void j36TheFallingFlyerBreaksTheWalkwayAndEndsTheLevel()
	{
		playLevel(12);
		assertEquals(3, PlayJobsTest.count(78));
		walkTo(28);
		assertTrue(waitFor(() -> GameLoop.getMode() == 3, 20000));
		boolean broken = PlayJobsTest.count(78) < 3;
		for(GameObject o : Level.getObjects()) if(o != null && o.getId() == 78 && o.getLayer() == 1073741838) broken = true;
		assertTrue(broken);
	}
}
