/*
 * Follows screen on/off broadcasts. Turning the screen off silences and frees sound. Turning it on
 * sets a wake flag, which GameView.surfaceChanged clears when it next picks the start screen.
 */
package com.zaldaren.officeRush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;

public class ScreenReceiver extends BroadcastReceiver {
  public static boolean screenOn = true;
  public static boolean wakePending = false;
  @Override
  public void onReceive(Context context, Intent intent) {      
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
      screenOn = false;
      Sound.enabled = false;
      Sound.release();
    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
      screenOn = true;
      // Stays set until the next landscape surfaceChanged handles it.
      wakePending = true;      
    }
  }
}
