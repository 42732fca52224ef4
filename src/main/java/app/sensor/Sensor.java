package app.sensor;

/**
 * One sensor of a set handed to SensorClient.setSensors.
 */
public class Sensor {}
