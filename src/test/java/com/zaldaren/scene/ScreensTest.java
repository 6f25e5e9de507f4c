/*
 * Robolectric tests drive the game activity through its screens by tapping named buttons, pressing
 * back and running frames through Host, then checking which scene is active. Each test starts a
 * licensed activity and waits with framesUntil for an expected scene class within a frame limit.
 * Some screen changes are forced by writing GameState.nextScreen, which shows up as Director.mode
 * after one frame.
 */
package com.zaldaren.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldaren.engine.core.Director;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.officeRush.Host;
import com.zaldaren.officeRush.OfficeRush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Test
  public void aboutScrollsTheCreditsOverAgainAndOpensTheStore() {
    OfficeRush activity = Host.startLicensed();
    Host.tap("info_btn");
    AboutScene about = Host.framesUntil(AboutScene.class, 5);
    // The credit's y falls as it scrolls: after 200 frames it is over 100 below its start, after
    // 410 it is above that half-way value (the scroll restarted), and after 420 it is again below
    // the start.
    float top = about.getSprite("credit2").position.y;
    Host.frames(200);
    float half = about.getSprite("credit2").position.y;
    assertTrue(half < top - 100);
    Host.frames(210);
    assertTrue(about.getSprite("credit2").position.y > half);
    Host.frames(10);
    assertTrue(about.getSprite("credit2").position.y < top);
    Host.tap("about_btn");
    // The about button should start a view intent, read from the activity's shadow.
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    Host.tap("exit_button");
    Host.framesUntil(MainMenuScreen.class, 2);
  }

  @Test
  public void orientationLeadsThroughTheTutorialAndInstructionsToTheFirstStage() {
    Host.startLicensed();
    Host.tap("howto_btn");
    Host.framesUntil(OrientationScreen2.class, 2);
    Host.tap("exit");
    Host.framesUntil(MainMenuScreen.class, 2);
    Host.tap("howto_btn");
    Host.framesUntil(OrientationScreen2.class, 2);
    Host.tap("next");
    Host.framesUntil(LevelScene.class, 2);
    GameState.nextScreen = 9; // the tutorial's exit is reached
    Host.framesUntil(OrientationScreen.class, 2);
    Host.tap("next");
    InstructionScreen instructions = Host.framesUntil(InstructionScreen.class, 2);
    assertNotNull(instructions.getSprite("instr_0.png"));
    Host.tap("next");
    Host.framesUntil(LoadingScreen.class, 2);
    Host.framesUntil(PuzzleScene.class, 5);
    assertEquals(0, PuzzleScene.levelNumber);
  }

  @Test
  public void backGoesToTheMenuFromEachScreenAndClosesTheAppThere() {
    OfficeRush activity = Host.startLicensed();
    // For each id, the mode must switch within one frame, and back must reach the menu within two
    // frames.
    for (int id : new int[] { 10, 3, 8, 9, 4, 1 }) {
      GameState.nextScreen = id;
      Host.frames(1);
      assertEquals(id, Director.mode);
      Host.back();
      Host.framesUntil(MainMenuScreen.class, 2);
    }
    Host.frames(1);
    // Back on the menu itself finishes the activity instead of changing scene.
    assertFalse(activity.isFinishing());
    Host.back();
    Host.frames(1);
    assertTrue(activity.isFinishing());
  }
}
