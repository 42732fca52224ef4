package storage;

/**
 * Base of the record store failures.
 */
public class RecordStoreException extends Exception {}
