/*
 * Steps through a snapshot array of record bytes taken by enumerateRecords, ignoring the store
 * argument. nextRecord and nextRecordId advance the same position, and ids are positions plus one,
 * matching RecordStore numbering.
 */
package storage;

final class ArrayRecordEnumeration implements RecordEnumeration
{
	private Object[] elements;
	/**
	 * Starts at -1 so that the first next call lands on index 0.
	 */
	private int position = -1;

	ArrayRecordEnumeration(RecordStore rs, Object[] elements)
	{
		this.elements = elements;
	}

	@Override
	public final synchronized byte[] nextRecord() throws InvalidRecordIdException
	{
		position++;
		if(position >= elements.length)	throw new InvalidRecordIdException();
		return (byte[])elements[position];
	}

	@Override
	public final boolean hasNextElement()
	{
		return (position < elements.length - 1);
	}

	@Override
	public final synchronized int nextRecordId() throws InvalidRecordIdException
	{
		position++;
		if(position >= elements.length)	throw new InvalidRecordIdException();
		return position + 1;
	}
	
	@Override
	public final synchronized void destroy() {}
}
