/*
 * Surface view that ties the game's drawing surface to a single render thread and routes touch
 * input to the current scene. The surface callbacks publish the holder, the screen size and the
 * readiness flag into shared static state, under OfficeRush.syncLock where the flag changes. They
 * choose the next screen after creation or a screen wake, and they start or join the thread. Each
 * touch bumps the thread's event counter and records raw coordinates in GameState.
 */
package com.zaldaren.officeRush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaldaren.engine.core.Director;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.scene.PuzzleScene;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
  public static RenderThread renderThread = null;
  
  public GameView(Context c, AttributeSet a) {
    super(c, a);
    GameState.surfaceHolder = getHolder();
    GameState.surfaceHolder.addCallback(this);
    setFocusable(true);
  }
  
  public static boolean dispatchTouch(MotionEvent e) {
    if (renderThread == null) return false;
    // Incremented once per touch and again when a scene received it.
    renderThread.eventCount++;
    if (Director.scene != null) {
      Director.scene.onTouch(e);
      renderThread.eventCount++;
    }
    // Raw coordinates are screen-relative, not relative to this view.
    GameState.touchX = (int) e.getRawX();
    GameState.touchY = (int) e.getRawY();    
    return true;
  }
  
  @Override
  public void onWindowFocusChanged(boolean f) {    
    if (!f) {
      Sound.enabled = false;
      Sound.release();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {
    // only landscape sizes are accepted
    if (w > ht) {
    // Size and readiness change together under the lock, so readers holding syncLock never see a
    // ready surface with stale dimensions.
    synchronized (OfficeRush.syncLock) {
      Screen.width = w;
      Screen.height = ht;
      OfficeRush.surfaceReady = true;
      // A missing scene or a wake flagged by ScreenReceiver picks the start screen. Modes 1 and 7
      // go to screen 7 with a level restart, and every other mode goes to screen 2.
      if (Director.scene == null || ScreenReceiver.wakePending) {
        ScreenReceiver.wakePending = false;
        if (Director.mode == 1 || Director.mode == 7) {
          PuzzleScene.restartLevel = true;
          GameState.nextScreen = 7;
        } else {
          GameState.nextScreen = 2;
        }
      }
    }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder h) {
    // A new thread is made only when none exists or the old one has ended, because a finished
    // Thread cannot be started again.
    if (renderThread == null || !renderThread.isAlive()) {
      renderThread = new RenderThread(new LevelLoadHandler(this));
      renderThread.running = true;
      renderThread.start();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder h) { 
    synchronized (OfficeRush.syncLock) {
      // Readiness is cleared before the thread is stopped.
      OfficeRush.surfaceReady = false;
    }
    stopRenderThread();
  }
  
  public static void stopRenderThread() {
    if (renderThread != null) {
      renderThread.running = false;
      boolean retry = true;
      // join is retried after an interrupt, so the reference is cleared only after the thread has
      // really ended.
      while (retry) {
        try {
          renderThread.join();
          retry = false;
        } catch (InterruptedException e) {}
      }
      renderThread = null;
    }
  }
  
}
