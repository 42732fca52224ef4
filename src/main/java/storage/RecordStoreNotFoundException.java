/*
 * Thrown by openRecordStore when create is false and no "<name>.prs" file exists.
 */
package storage;

public class RecordStoreNotFoundException extends RecordStoreException {}
