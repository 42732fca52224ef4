/*
 * Thrown when a record id or enumeration position is out of range.
 */
package storage;

public class InvalidRecordIdException extends RecordStoreException {}
