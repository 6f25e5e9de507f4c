/*
 * Robolectric tests for the level map: which doors, stars and level buttons show for a given saved
 * progress, and which puzzle a level button opens. Progress is supplied either as '|'-separated
 * star strings in the preferences, read at start-up, or by writing GameState's per-room arrays
 * directly and then setting nextScreen to 3 so that the map is rebuilt over the next frames.
 * Visibility is read as paint alpha: 255 means shown and 0 means hidden.
 */
package com.zaldaren.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.officeRush.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelMapTest {
  /**
   * Looks the sprite up in whatever scene is current; a missing name throws, so an assertion about
   * a sprite that was never built fails instead of passing.
   */
  static int alpha(String sprite) {
    return Host.scene().getSprite(sprite).paint.getAlpha();
  }

  @Test
  public void aDoorShowsItsStagesAndALevelButtonOpensThatStage() {
    // Room 1 has its five stages at three stars and its bonus at zero; room 2 has only its first
    // stage at two stars.
    Host.prefs().edit().putString("avStars1", "3|3|3|3|3|0").putString("avStars2", "2|0|0|0|0|0").commit();
    Host.startLicensed();
    Host.tap("level_btn");
    Host.framesUntil(LevelMapScene.class, 30);
    // With room 1 complete, door 2 shows as gray while door 3 shows in its closed form.
    assertEquals(255, alpha("door_gray2"));
    assertEquals(255, alpha("door_gray_closed3"));
    Host.tap("door_gray2");
    Host.frames(1);
    // After tapping door 2 its blue form shows, together with the first stage's star sprites.
    assertEquals(255, alpha("door_blue2"));
    assertEquals(255, alpha("star_red0_1"));
    assertEquals(0, alpha("star_red0_2"));
    // Stage 2 of room 2 is playable because stage 1 has stars; stage 3 stays behind its lock
    // sprite.
    assertEquals(255, alpha("level_button2"));
    assertEquals(255, alpha("level_button3_lock"));
    Host.tap("level_button2");
    Host.framesUntil(PuzzleScene.class, 2);
    assertEquals(7, PuzzleScene.levelNumber); // room 2, stage 2
    // Opening a level from the map also saves it as selectedLevel.
    assertEquals(7, Host.prefs().getInt("selectedLevel", -1));
  }

  @Test
  public void doorsOpenRoomByRoomAndTheBonusNeedsEveryStar() {
    Host.startLicensed();
    int[][] rooms = { GameState.securityProgress, GameState.secretaryProgress, GameState.managerProgress,
        GameState.ceoProgress, GameState.janitorProgress };
    // Room 1's first four stages get three stars and its fifth gets two, so room 1 is finished but
    // not perfect.
    Arrays.fill(GameState.securityProgress, 0, 5, 3);
    GameState.securityProgress[4] = 2;
    GameState.secretaryProgress[0] = 3; // room 2 is not done: room 3 stays locked
    // Setting nextScreen to 3 rebuilds the map from the arrays just written.
    GameState.nextScreen = 3;
    Host.framesUntil(LevelMapScene.class, 2);
    assertEquals(255, alpha("door_gray2"));
    assertEquals(0, alpha("door_gray3"));
    // The bonus button (6) stays locked while any stage of room 1 is below three stars, and
    // tapping it leaves the map on screen.
    assertEquals(255, alpha("level_button6_lock"));
    Host.tap("level_button6");
    Host.frames(2);
    assertSame(LevelMapScene.class, Host.scene().getClass());
    Host.tap("exit_button");
    Host.framesUntil(MainMenuScreen.class, 2);

    // Every stage of every room gets one star; the next lines then set room 1's exceptions.
    for (int[] room : rooms) Arrays.fill(room, 0, 5, 1);
    GameState.securityProgress[4] = 0; // a stage not done locks the next stage's button
    GameState.securityProgress[0] = 3;
    GameState.nextScreen = 3;
    Host.framesUntil(LevelMapScene.class, 2);
    // Room 1 is now unfinished because its fifth stage has zero stars, so door 2 is hidden; stage
    // 5 is still open, while the bonus stays locked.
    assertEquals(0, alpha("door_gray2"));
    assertEquals(255, alpha("level_button5"));
    assertEquals(255, alpha("level_button6_lock"));

    // Once the fifth stage has one star, every stage of every room has at least one star.
    GameState.securityProgress[4] = 1;
    GameState.nextScreen = 3;
    Host.frames(1);
    assertEquals(255, alpha("door_gray5")); // every room done
    // Finished rooms alone do not open the bonus; it still needs three stars on each stage.
    assertEquals(255, alpha("level_button6_lock"));

    // Three stars on all five stages of room 1 unlock its bonus button after one more frame.
    Arrays.fill(GameState.securityProgress, 0, 5, 3);
    GameState.nextScreen = 3;
    Host.frames(1);
    assertEquals(255, alpha("level_button6"));
    Host.tap("level_button6");
    Host.framesUntil(PuzzleScene.class, 2);
    assertEquals(5, PuzzleScene.levelNumber); // room 1's bonus stage
  }
}
