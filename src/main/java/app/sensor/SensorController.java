/*
 * Tracks a sensor set and its registration with a SensorManager under an integer state. reset
 * unregisters the listener and returns state to 1; setSensors swaps sensors, resets, then wakes
 * one waiter on lock; shutdown resets and leaves state at 4.
 */
package app.sensor;

import common.SensorCallback;

import android.hardware.SensorManager;

public class SensorController implements SensorCallback, SensorClient {
    private SensorManager sensorManager;
    private Sensor[] sensors;
    private SensorListener listener;
    private int state;
    private final Object lock;
    private String name;

    public SensorController(String name, int resetTime, boolean enableLogging) {
        this.state = 1;
        this.lock = new Object();
        this.name = name;
    }

    public void reset() {
        // The null check lets reset run repeatedly, as setSensors and shutdown both call it.
        if (this.sensorManager != null) {
            this.listener.running = false;
            this.sensorManager.unregisterListener(this.listener);
            this.sensorManager = null;
        }
        this.state = 1;
    }

    @Override
    public void setSensors(final SensorController controller, final Sensor[] sensorArray, final boolean enableLowPass) {
        this.sensors = sensorArray;
        // Resetting before the notify drops any old registration before a waiter wakes.
        this.reset();
        // Wake up any thread waiting for the new sensor set
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    @Override
    public void shutdown() {
        this.reset();
        // Assigned after reset, so the final state is 4 rather than reset's 1.
        this.state = 4;
    }
}
