package common;

/**
 * Something that listens to sensors and can be shut down.
 */
public interface SensorCallback
{
	void shutdown();
}
