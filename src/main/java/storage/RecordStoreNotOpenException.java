/*
 * Thrown by RecordStore accessors once closeRecordStore has marked the store closed.
 */
package storage;

public class RecordStoreNotOpenException extends RecordStoreException {}
