package com.WelroFen;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;

/** The level loader's rules: layers, collision markers, records and capacities. */
@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest
{
	@Before
	public void setUp()
	{
		Robolectric.buildActivity(TestHost.class).setup();
		StateReset.resetAll();
		GameScreen screen = new GameScreen();
		screen.loadResourceMap();
		CommandQueue.init();
	}

	/** Runs the parsing steps (size, base layer, decor, markers, records). */
	private static LevelMap parse(LevelMap level)
	{
		for(int step = 0; step < 5; step++) level.advanceLoad();
		return level;
	}

	@Test
	public void theFirstLevelsLayersMarkersAndRecordsComeFromItsPack()
	{
		LevelMap level = new LevelMap();
		level.loadLevel(62);
		parse(level);
		assertEquals(40, level.getMapWidth());
		assertEquals(12, level.getMapHeight());
		// Ground and walls are solid; the step, the ladder, its top and the pit's hazard carry their bits.
		assertEquals(1, level.baseLayer[10 * 40 + 5]);
		assertEquals(2, level.getTile(10, 5));
		assertEquals(2, level.getTile(4, 0));
		assertEquals(1024, level.getTile(9, 8));
		assertEquals(4, level.getTile(8, 30));
		assertEquals(256, level.getTile(6, 30));
		assertEquals(0, level.getTile(10, 27));
		assertEquals(8, level.getTile(11, 27));
		assertEquals(64, level.getTile(9, 34));
		assertEquals(128, level.getTile(9, 36));
		assertEquals(0, level.getTile(5, 5));
		// Outside the map counts as hazard; left of the threshold as solid.
		assertEquals(8, level.getTile(-1, 5));
		assertEquals(8, level.getTile(5, 40));
		level.setThreshold(3);
		assertEquals(2, level.getTile(5, 2));
		// Records: the spawn and objects first, then the four triggers.
		assertEquals(4, level.spareCount);
		assertEquals(level.baseCount + 4, level.objects.length);
		assertArrayEquals(new short[] {9, 2, 64, 0, 0, 1}, level.objects[0]);
		assertArrayEquals(new short[] {9, 37, 24, 0, 0, 0}, level.objects[level.objects.length - 1]);
	}

	@Test
	public void capacityLeavesRoomForSpawnedActorsAndDropsWhatDoesNotFit() throws Exception
	{
		// A 17x12 map with no objects: a spawn trigger for an actor, a dialog and the level end.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(17);
		out.writeShort(12);
		out.write(new byte[17 * 12]);
		out.writeShort(1);
		out.writeShort(3);
		out.writeShort(4);
		out.writeByte(12);
		out.writeShort(0);
		out.writeByte(0);
		out.writeByte(3);
		for(int[] t : new int[][] {{9, 5, 23, 65, 7, 0}, {9, 6, 17, 0, 0, 0}, {9, 16, 24, 0, 0, 0}})
			for(int v : t) out.writeShort(v);
		LevelMap level = new LevelMap();
		LevelMap.levelData = bytes.toByteArray();
		parse(level);
		assertEquals(12, level.decorLayer[3 * 17 + 4]);
		assertEquals(0, level.baseLayer[3 * 17 + 4]);
		level.buildObjects();
		// No objects, one actor to come from a type-23 trigger, one spare.
		assertEquals(2, Level.getObjects().length);
		assertEquals(3, Level.triggers.length);
		assertTrue(Level.addObject(null));
		assertTrue(Level.addObject(null));
		assertFalse(Level.addObject(null));
		assertFalse(Level.addTrigger(new short[] {17, 9, 7, 0, 0, 0}));
	}
}
