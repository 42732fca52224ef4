package storage;

/**
 * Selects records for an enumeration; the stores here enumerate every record.
 */
public interface RecordFilter {}
