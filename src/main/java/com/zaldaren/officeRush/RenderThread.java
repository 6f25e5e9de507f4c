/*
 * Loops until running is cleared. Each pass locks the surface canvas, passes it to Director.frame
 * and posts it, skipping the draw while the surface is not ready or the game is paused.
 */
package com.zaldaren.officeRush;

import android.graphics.Canvas;

import com.zaldaren.engine.core.Director;
import com.zaldaren.engine.core.GameState;

// draws and ticks the Director's scene 25 times a second while running
public class RenderThread extends Thread {
  public volatile boolean running = false;
  public int eventCount = 0;
  final LevelLoadHandler handler;

  RenderThread(LevelLoadHandler h) {
    handler = h;
  }

  @Override
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      if (OfficeRush.surfaceReady && !GameState.paused) {
        Canvas c = GameState.surfaceHolder.lockCanvas();
        try {
          Director.frame(c);
        } finally {
          if (c != null) GameState.surfaceHolder.unlockCanvasAndPost(c);
        }
      }
      try {
        // Sleeps for the rest of the 40 ms period, but at least 5 ms; for example, a 12 ms frame
        // sleeps 28 ms and a 50 ms frame sleeps 5.
        sleep(Math.max(5, 40 - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {}
    }
  }
}
