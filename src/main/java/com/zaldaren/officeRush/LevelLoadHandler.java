/*
 * Handler given to each new render thread; it reads a showLevelLoading flag from each message's
 * data bundle.
 */
package com.zaldaren.officeRush;

import android.os.Handler;
import android.os.Message;

final class LevelLoadHandler extends Handler { 
  final GameView view;
  
  LevelLoadHandler(GameView v) { view = v; }
  
  @Override
  public final void handleMessage(final Message message) {
    // getBoolean yields false when the key is absent.
    final boolean showLevelLoading = message.getData().getBoolean("showLevelLoading");    
    if (showLevelLoading) {
    }
  }

}
