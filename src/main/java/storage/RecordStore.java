/*
 * Keeps named stores of byte-array records in memory and persists each one to a private app file
 * "<name>.prs" in Properties form: last_modified_time, authmode, writable, and one hex line per
 * record keyed by its id. openRecordStore reuses a store from the static openStores list, or else
 * creates one and fills it through load. closeRecordStore writes the store back through save and
 * drops it from the list. Record ids are list positions plus one, so they run from 1 to
 * getNumRecords. Adding and deleting records stamp lastModified and notify the record listeners.
 */
package storage;

import android.content.Context;

import app.AppHost;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RecordStore
{
	/**
	 * The constructor and load each add a new store here, so it holds two entries, and save and
	 * closeRecordStore each remove one.
	 */
	private static List openStores = new ArrayList();

	private List records = new ArrayList();
	private String name;
	private int authMode;
	private boolean writable;
	private long lastModified;
	private boolean closed;
	private List listeners = new ArrayList();
	
	/**
	 * Returns the saved time, or -1 when the store is closed, the file is missing or reading
	 * fails.
	 */
	public static long load(RecordStore rs)
	{
		long time = -1;
		String name;

		try
		{
			name = rs.getName();
		}
		catch(Exception e)	{ return time; }
		
		try
		{
			Properties props = new Properties();
			// Properties accepts the "key: value" lines that save writes.
			FileInputStream in = AppHost.activity.openFileInput(name + ".prs");
			props.load(in);
			
			// A missing or malformed time throws here, so the access mode and records are then not
			// read and -1 is returned.
			time = Long.parseLong(props.getProperty("last_modified_time"));
			
			rs.setAccess(
				(props.getProperty("authmode", "private").equals("private"))
					?AUTHMODE_PRIVATE
					:AUTHMODE_ANY,
				props.getProperty("writable", "true").equals("true")
				);
			
			// Reading stops at the first missing id, so saved ids must run 1, 2, 3 without gaps.
			int recordId = 1;
			String cur = props.getProperty("" + recordId);
			while(cur != null)
			{
				byte[] b = fromHex(cur);
				try
				{
					rs.addRecord(b, 0, b.length);
				}
				catch(Exception e) {}
				recordId++;
				cur = props.getProperty("" + recordId);
			}

			in.close();
		}
		catch(FileNotFoundException e) {}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		openStores.add(rs);
		return time;
	}

	private static byte[] fromHex(String s)
	{
		// Two hex digits per byte: "0aff" gives 0x0a = 10 and 0xff = 255, stored as byte -1.
		byte[] b = new byte[s.length() / 2];
		for(int i=0; i < b.length; i++)
		{
			b[i] = (byte)((int)Integer.decode("0x" + s.charAt(i << 1) + s.charAt((i << 1) + 1)));
		}
		return b;
	}

	private static String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < b.length; i++)
		{
			// Pads single digits: byte 10 gives "0a" and byte -1 (255) gives "ff", matching
			// fromHex.
			if((b[i] & 255) < 16) sb.append("0");
			sb.append(Integer.toHexString(b[i] & 255));
		}
		return sb.toString();
	}

	private static RecordStore findByName(String name)
	{
		RecordStore rs = null;
		
		for(Iterator i = openStores.iterator(); i.hasNext();)
		{
			RecordStore tmp = (RecordStore)i.next();
			if(tmp.name.equals(name))
			{
				rs = tmp;
				break;
			}
		}
		return rs;
	}

	private RecordStore() {}

	private RecordStore(String name)
	{
		this.name = name;
		openStores.add(this);
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException
	{
		// Without create, the file must exist; a store open only in memory does not count.
		if(!create && !exists(name)) throw new RecordStoreNotFoundException();

		RecordStore rs = findByName(name);
		if(rs == null)
		{
			rs = new RecordStore(name);
			// The records that load adds stamp the reading time, so the saved time is put back after.
			long time = load(rs);
			if(time != -1) rs.lastModified = time;
		}
		
		return rs;
	}

	public static boolean exists(String name)
	{
		boolean e = true;
		try
		{
			// Any failure to open the file counts as not existing.
			InputStream in = AppHost.activity.openFileInput(name + ".prs");
			in.close();
		}
		catch(Exception ex)
		{
			e = false;
		}
		return e;
	}
	
	public static void save(RecordStore rs, int authMode, boolean writable)
	{
		String name;
		
		try
		{
			name = rs.getName();
		}
		catch(Exception e)	{ return; }

		try
		{
			FileOutputStream out = AppHost.activity.openFileOutput(name + ".prs", Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(out);

			// A closed store makes these calls throw, so the file is left partly written and only
			// the stack trace is printed.
			pw.println("last_modified_time: " + rs.getLastModified());
			pw.println("authmode: " + ((authMode == AUTHMODE_PRIVATE)?"private":"any"));
			pw.println("writable: " + ((writable)?"true":"false"));
			
			int id = 1;
			// The loop index i runs 0 to n-1 while id runs 1 to n, the same numbering getRecord
			// uses.
			for(int i=0; i < rs.getNumRecords(); i++)
			{
				byte[] rec = rs.getRecord(id);
				pw.println(id + ": " + toHex(rec));
				id++;
			}

			pw.close();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Removed even when writing failed.
		openStores.remove(rs);
	}

	public void setAccess(int access, boolean writable)
	{
		this.authMode = access;
		this.writable = writable;
	}
	
	public String getName() throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		return name;
	}
	
	public byte[] getRecord(int id) throws InvalidRecordIdException, RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		try
		{
			// Id 0 or beyond the count falls outside the list and is reported as an invalid id.
			return (byte[])records.get(id - 1);
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new InvalidRecordIdException();
		}
	}

	public int getNumRecords() throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		return records.size();
	}

	public long getLastModified() throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		return lastModified;
	}

	public int getNextRecordId() throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		// Ids follow list positions, so deleting a record shifts every later record down one id.
		return records.size() + 1;
	}
	
	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();

		int id = getNextRecordId();
		byte[] d = new byte[numBytes];
		// The bytes are copied, so later changes to the caller's array do not reach the stored
		// record.
		System.arraycopy(data, offset, d, 0, numBytes);
		records.add(d);
		
		for(Iterator i = listeners.iterator(); i.hasNext();)
		{
			RecordListener l = (RecordListener)i.next();
			l.recordAdded(this, id);
		}

		lastModified = System.currentTimeMillis();
		
		return id;
	}

	public RecordEnumeration enumerateRecords(RecordFilter f, RecordComparator c, boolean keepUpdated)
	{
		return new ArrayRecordEnumeration(this, records.toArray());
	}

	public void closeRecordStore()
	{
		// Saved before closed is set, because save reads getName, which throws once the store is
		// closed.
		RecordStore.save(this, this.authMode, this.writable);
		openStores.remove(this);
		closed = true;
	}

	public void deleteRecord(int id) throws RecordStoreNotOpenException
	{
		if(closed) throw new RecordStoreNotOpenException();
		try
		{
			// An out-of-range id removes nothing, and the exception is swallowed.
			records.remove(id - 1);
		}
		catch(Exception e) {}

		for(Iterator i = listeners.iterator(); i.hasNext();)
		{
			RecordListener l = (RecordListener)i.next();
			l.recordDeleted(this, id);
		}
		
		lastModified = System.currentTimeMillis();
	}
	
	public static final int AUTHMODE_PRIVATE = 0;
	public static final int AUTHMODE_ANY = 1;
}
