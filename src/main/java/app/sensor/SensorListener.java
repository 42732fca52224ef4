package app.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The listener a SensorController registers; running is cleared when it is unregistered.
 */
public class SensorListener implements SensorEventListener
{
	public boolean running;

	@Override
	public void onSensorChanged(SensorEvent event) {}

	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {}
}
