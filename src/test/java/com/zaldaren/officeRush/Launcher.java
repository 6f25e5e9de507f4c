package com.zaldaren.officeRush;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldaren.engine.core.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts Office Rush under Robolectric and plays the host's part only: an 800x480 surface
// whose canvas draws into a bitmap, surfaceCreated/surfaceChanged, then the render thread runs.
// Run it with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    // A real render thread, running in real time.
    Host.start(true);
    // About three seconds, idling the main looper so work posted there, such as the licence reply,
    // runs.
    for (int i = 0; i < 30; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Scene on screen: " + Director.scene.getClass().getSimpleName());
    // The popup counts as shown only when the fail sprite exists and sits at alpha 255.
    System.out.println("Licence popup shown: " + (Director.scene.getSprite("fail") != null
        && Director.scene.getSprite("fail").paint.getAlpha() == 255));
    // Stopped so the thread does not outlive the test.
    GameView.stopRenderThread();
  }
}
