package app.sensor;

/**
 * Takes the set of sensors to read.
 */
public interface SensorClient
{
	void setSensors(SensorController controller, Sensor[] sensors, boolean enableLowPass);
}
