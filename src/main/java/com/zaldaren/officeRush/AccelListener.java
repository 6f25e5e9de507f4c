/*
 * Callback through which each accelerometer reading reaches its consumer, one float per axis.
 */
package com.zaldaren.officeRush;

public interface AccelListener {
  public void onAccelChanged(float x, float y, float z);
}
