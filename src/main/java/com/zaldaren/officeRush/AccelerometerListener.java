/*
 * Receives accelerometer events and keeps a shake rate: the change in summed axis values per
 * nanosecond between samples. It forwards every reading to the callback stored in Accelerometer.
 */
package com.zaldaren.officeRush;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerListener implements SensorEventListener {        
  private long lastTimestamp = 0, dt = 0, lastSampleTime = 0, lastShakeTime = 0;
  private float accelX = 0, accelY = 0, accelZ = 0, prevX = 0, prevY = 0, prevZ = 0;
  private float shakeRate = 0;


  @Override
  public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {}

  @Override
  public final void onSensorChanged(SensorEvent event) {
    lastTimestamp = event.timestamp;
    accelX = event.values[0];
    accelY = event.values[1];
    accelZ = event.values[2];

    // A lastSampleTime of zero marks that no sample has been seen, so the first event only seeds
    // the previous values.
    if (lastSampleTime == 0) {
      lastSampleTime = lastTimestamp;
      lastShakeTime = lastTimestamp;
      prevX = accelX; prevY = accelY; prevZ = accelZ;
    } else {
      dt = lastTimestamp - lastSampleTime;
      // An event whose timestamp is equal to or earlier than the last sample is skipped for the
      // rate and leaves the previous sample in place.
      if (dt > 0) {
        // Example: sums going from 9.8 to 10.8 over 20,000,000 ns give 1.0 / 20,000,000 = 5e-8.
        shakeRate = Math.abs(accelX + accelY + accelZ - prevX - prevY - prevZ) / dt;
        if (shakeRate > Accelerometer.threshold) lastShakeTime = lastTimestamp;
        prevX = accelX; prevY = accelY; prevZ = accelZ;
        lastSampleTime = lastTimestamp;
      }
    }

    // Forwarded on every event, including the first and those skipped for the rate.
    Accelerometer.listener.onAccelChanged(accelX, accelY, accelZ);
  }
}
