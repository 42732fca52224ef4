package storage;

/**
 * Orders records for an enumeration; the stores here keep id order.
 */
public interface RecordComparator {}
