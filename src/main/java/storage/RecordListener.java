package storage;

/**
 * Told of each record added to or deleted from a store.
 */
public interface RecordListener
{
	public void recordAdded(RecordStore store, int recordId);
	public void recordDeleted(RecordStore store, int recordId);
}
