/*
 * Subtype of RecordStoreException with no message or data of its own.
 */
package storage;

public class RecordStoreFullException extends RecordStoreException {}
