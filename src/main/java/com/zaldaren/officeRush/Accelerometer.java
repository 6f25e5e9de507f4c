/*
 * Static holder that finds the device's first accelerometer and registers one shared
 * AccelerometerListener for game-rate updates. It also keeps the callback to which that listener
 * forwards readings. start and stop pair up around foreground use, and isRegistered reports
 * whether the last registration succeeded. isAvailable probes once and caches the answer.
 */
package com.zaldaren.officeRush;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public final class Accelerometer {
  private static SensorManager sensorManager;
  private static Sensor sensor;
  private static int minIntervalMs = 1000;
  private static Boolean available;

  private static boolean registered = false;
  private static SensorEventListener sensorListener = new AccelerometerListener();
  static AccelListener listener;
  /**
   * A sample counts as a shake when the change in summed axes, divided by the nanosecond gap
   * between events, exceeds this rate.
   */
  static float threshold = 0.2f;

  public static void start(AccelListener l) {    
    sensorManager = (SensorManager)OfficeRush.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    if (list.size() > 0) {
      sensor = list.get(0);
      // registered holds the result of registerListener, so isRegistered reports false if
      // registration was refused.
      registered = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
      listener = l;
    }
  }

  public static boolean isRegistered() {
    return registered;
  }

  public static void stop() {
    // The flag is cleared first, so the state reads unregistered even if unregistering throws and
    // the exception is swallowed.
    registered = false;
    try {
      if (sensorManager != null && sensorListener != null) {
        sensorManager.unregisterListener(sensorListener);
      }
    } catch (Exception e) {}
  }

  public static boolean isAvailable() {
    if (available == null) {
      Context context = OfficeRush.getAppContext();
      if (context != null) {
        sensorManager = (SensorManager)OfficeRush.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // The answer is cached after the first call. A null context caches false too, so a call
        // made before onCreate keeps reporting no sensor.
        available = new Boolean(list.size() > 0);
      } else {
        available = Boolean.FALSE;
      }
    }
    return available;
  }
}
