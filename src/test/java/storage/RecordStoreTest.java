/*
 * Checks that a RecordStore writes its records and modification time through to storage and reads
 * them back when reopened by name, and that a closed store, a bad record id or a missing store
 * without create each throw.
 */
package storage;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest
{
	@Test
	public void recordsSurviveCloseAndReopen() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		RecordStore rs = RecordStore.openRecordStore("BRRS9", true);
		// Offset 1 and length 3 store only {1, 2, 3}; ids start at 1 in the order of adding.
		rs.addRecord(new byte[] {9, 1, 2, 3}, 1, 3);
		rs.addRecord(new byte[] {(byte)0xFF, 0}, 0, 2);
		// The loop after closing waits until the clock passes the saved time, so a store that took
		// a new time on reopening would fail the check.
		long saved = rs.getLastModified();
		rs.closeRecordStore();
		while(System.currentTimeMillis() <= saved) Thread.yield();
		try
		{
			rs.getRecord(1);
			fail("a closed store refuses");
		}
		catch(RecordStoreNotOpenException expected) {}

		// Reopening gives a new object that reads the two saved records.
		RecordStore again = RecordStore.openRecordStore("BRRS9", false);
		assertNotSame(rs, again);
		assertEquals(2, again.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, again.getRecord(1));
		assertArrayEquals(new byte[] {(byte)0xFF, 0}, again.getRecord(2));
		assertEquals("the saved time, not the time of the reading", saved, again.getLastModified());
		try
		{
			again.getRecord(3);
			fail("id out of range");
		}
		catch(InvalidRecordIdException expected) {}
	}

	@Test(expected = RecordStoreNotFoundException.class)
	public void missingStoreWithoutCreateThrows() throws Exception
	{
		Robolectric.buildActivity(TestHost.class).setup();
		RecordStore.openRecordStore("BRRS8", false);
	}
}
