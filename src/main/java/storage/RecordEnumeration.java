/*
 * Cursor over a store's records, yielding each record's bytes or id in order.
 */
package storage;

public interface RecordEnumeration
{
	public byte[] nextRecord() throws InvalidRecordIdException;
	public boolean hasNextElement();
	public int nextRecordId() throws InvalidRecordIdException;
	public void destroy();
}
