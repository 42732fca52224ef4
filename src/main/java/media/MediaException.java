package media;

/**
 * Thrown when a sound can't be made or played.
 */
public class MediaException extends Exception {}
