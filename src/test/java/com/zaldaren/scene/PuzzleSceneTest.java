/*
 * Robolectric tests that drive PuzzleScene through the shipped levels: loading and skins, zooming,
 * sliding cards, running, jumping, lifts, collectables, portals, scoring, stars, saving, hints,
 * and the popup buttons that lead on or back to the menu. A level opens by setting
 * GameState.selectedLevel, setting nextScreen to 7 and stepping frames. Single touches go through
 * Host, and a jump while a run arrow is held uses a hand-built two-pointer event. Each test calls
 * Host.startLicensed, and many write GameState or scene fields directly to reach a case quickly.
 */
package com.zaldaren.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.level.Scene;
import com.zaldaren.officeRush.Host;
import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleSceneTest {
  // the level with that index (0..29), as "next" and "replay" ask for it
  static PuzzleScene open(int level) {
    // character is reset to -1 before every open; the first test also opens index 100, the
    // tutorial's file.
    GameState.character = -1;
    GameState.selectedLevel = level;
    // Two frames build the puzzle; the cast fails if some other scene came up.
    GameState.nextScreen = 7;
    Host.frames(2);
    return (PuzzleScene) Host.scene();
  }

  static Scene cell(PuzzleScene p, int row, int col) {
    return p.level.rows.get(row).scenes.get(col);
  }

  // drags the card at (row, col) towards (dRow, dCol) and holds it until the board answers
  static void drag(PuzzleScene p, int row, int col, int dRow, int dCol) throws InterruptedException {
    Scene s = cell(p, row, col);
    // The card's centre on screen is its world position plus half a tile (int division), shifted
    // by the offset and scaled by the zoom. For example, (460 + 220 + 0) * 0.5 = 340.
    float x = (float) ((s.pixelX + p.level.tileWidth / 2 + p.offsetX) * p.zoom);
    float y = (float) ((s.pixelY + p.level.tileHeight / 2 + p.offsetY) * p.zoom);
    Host.touch(MotionEvent.ACTION_DOWN, x, y);
    // The finger moves 100 screen pixels along each direction that is asked for, so (-1, 0) drags
    // 100 pixels up.
    Host.touch(MotionEvent.ACTION_MOVE, x + dCol * 100, y + dRow * 100);
    // The finger stays down for 110 ms of real time and one frame, so the board can answer before
    // the release.
    Thread.sleep(110);
    Host.frames(1);
    Host.touch(MotionEvent.ACTION_UP, x + dCol * 100, y + dRow * 100);
    // Eleven frames let an accepted slide finish.
    Host.frames(11);
  }

  static void doubleTap() {
    Host.tap(400, 240);
    Host.tap(400, 240);
    // One frame applies the zoom change.
    Host.frames(1);
  }

  static void press(PuzzleScene p, String sprite) {
    Sprite s = p.getSprite(sprite);
    // The touch lands 20 pixels inside the sprite's top-left corner, taken from its position
    // without zoom or offset.
    Host.touch(MotionEvent.ACTION_DOWN, s.position.x + 20, s.position.y + 20);
  }

  // a second finger comes down on the sprite while the first one stays
  static void secondFinger(PuzzleScene p, String first, String second) {
    MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
    MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
    String[] names = { first, second };
    for (int i = 0; i < 2; i++) {
      // Pointer i gets id i, so the second finger is pointer 1.
      props[i].id = i;
      coords[i].x = p.getSprite(names[i]).position.x + 20;
      coords[i].y = p.getSprite(names[i]).position.y + 20;
    }
    // The action carries pointer index 1 in its index bits; times are 0 because only the action
    // and coordinates are read.
    MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    Host.controller.get().onTouchEvent(e);
    e.recycle();
  }

  // holds the arrow until the level is complete (pressing again when a lift ride has let it go, jumping when a wall stops it)
  static int runToExit(PuzzleScene p, String arrow) {
    press(p, arrow);
    Sprite a = p.getSprite("avatar");
    int f = 0;
    // The run is capped at 400 frames, and the count used is returned.
    for (; f < 400 && !p.levelComplete; f++) {
      float x = a.position.x;
      Host.frames(1);
      // A visible avatar that has stopped running, as after a lift ride lets go of the press, gets
      // the arrow pressed again. A visible avatar whose x did not change gets a jump on the same
      // side's up arrow.
      if (!p.movingLeft && !p.movingRight && a.paint.getAlpha() == 255) press(p, arrow);
      else if (a.position.x == x && a.paint.getAlpha() == 255) secondFinger(p, arrow, arrow.equals("arrowright") ? "arrowup2" : "arrowup");
    }
    // Lifts every finger so the next step starts from no touch.
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    return f;
  }

  // plays a shipped level: layout A slides (1,1) up and runs right, layout B slides (1,0) up and runs left
  static PuzzleScene solve(PuzzleScene p) throws InterruptedException {
    // An empty (0,1) marks layout A.
    boolean a = cell(p, 0, 1).empty;
    drag(p, 1, a ? 1 : 0, -1, 0);
    doubleTap();
    runToExit(p, a ? "arrowright" : "arrowleft");
    // Waits up to 60 frames for the score popup sprite to exist.
    for (int f = 0; f < 60 && p.getSprite("score") == null; f++) Host.frames(1);
    return p;
  }

  // ends the level at once: the avatar is put on the exit with that score (zoomed out, the player stands still)
  static PuzzleScene finish(PuzzleScene p, double score) {
    // If card (1,1) has no exits, the exit sprite on (1,0) is used instead.
    Sprite exit = p.getSprite(cell(p, 1, 1).exits.isEmpty() ? "exit010" : "exit011");
    // The score is set before the avatar moves, so the finished level records this value.
    p.score = score;
    p.getSprite("avatar").position.set(exit.position);
    for (int f = 0; f < 60 && p.getSprite("score") == null; f++) Host.frames(1);
    return p;
  }

  static int avatarBottom(PuzzleScene p) {
    Sprite a = p.getSprite("avatar");
    // The bottom is taken from the current frame's bitmap height and truncated to int, to match a
    // wall's int y.
    return (int) a.position.y + a.bitmaps.get(a.frameIndex).getHeight();
  }

  @Test
  public void levelAndSkinLoadWithTheCharacterOnItsCard() {
    Host.startLicensed();
    GameState.character = 3;
    GameState.selectedLevel = 2;
    GameState.nextScreen = 7;
    PuzzleScene p = Host.framesUntil(PuzzleScene.class, 3);
    Host.frames(2);
    assertEquals(13, PuzzleScene.levelNumber);
    assertEquals("manager_", p.skinPrefix);
    assertEquals(2 * 2 + 5, p.getSprite("avatar").bitmaps.size());
    Sprite a = p.getSprite("avatar");
    Scene home = cell(p, 0, 0);
    // The avatar starts on card (0,0), horizontally inside its tile.
    assertTrue(home.avatar != null && a.position.x >= home.pixelX && a.position.x < home.pixelX + p.level.tileWidth);
    // The avatar's feet rest exactly on top of wall000.
    assertEquals((int) p.getSprite("wall000").position.y, avatarBottom(p));
    for (int k = 1; k <= 3; k++) {
      assertEquals(255, p.getSprite("star" + k).paint.getAlpha());
      // All three HUD stars show frame 9 at the start.
      assertEquals(9, p.getSprite("star" + k).frameIndex);
    }
    // The score starts from maxScore and has begun to fall, so it lies within one point below it.
    assertTrue(p.score < p.level.maxScore && p.score > p.level.maxScore - 1);
    assertEquals("level 100, the tutorial's file, takes the tutorial's skin", "security_", open(100).skinPrefix);
  }

  // cards taller than wide: the lower card slides up into the empty cell
  @Test
  public void aTallCardSlidesUpToTheEmptyCellAboveIt() throws Exception {
    Host.startLicensed();
    String file = new String(Files.readAllBytes(Paths.get("src/main/res/xml/security_01a.xml")));
    // Tile height is raised to 460 in the file served for index 0 before it opens.
    Host.xmlFile(R.xml.security_01a, file.replace("tileheight=\"270\"", "tileheight=\"460\""));
    PuzzleScene p = open(0);
    Scene goal = cell(p, 1, 1);
    drag(p, 1, 1, -1, 0);
    // The goal card is now the one at (0,1).
    assertSame(goal, cell(p, 0, 1));
  }

  @Test
  public void doubleTapZoomsOutToTheBoardAndBackIn() {
    Host.startLicensed();
    PuzzleScene p = open(0);
    assertTrue(GameState.zoomedOut);
    // The board is two tiles wide with three spacings. For example, 2*440 + 3*20 = 940 needs a
    // zoom of at most 0.85 to fit 800, and the offset must still leave it inside that width.
    int board = 3 * p.level.tileSpacing + 2 * p.level.tileWidth;
    assertTrue(p.zoom < 1 && board * p.zoom <= 800 && (board + p.offsetX) * p.zoom <= 800);
    doubleTap();
    assertFalse(GameState.zoomedOut);
    assertEquals(1.0, p.zoom, 0);
    // The run arrows show only while zoomed in.
    assertEquals(255, p.getSprite("arrowleft").paint.getAlpha());
    doubleTap();
    assertTrue(GameState.zoomedOut);
    assertEquals(0, p.getSprite("arrowleft").paint.getAlpha());
  }

  @Test
  public void zoomedOutACardSlidesWithAllItCarriesOnlyToTheEmptyNeighbour() throws InterruptedException {
    Host.startLicensed();
    PuzzleScene p = open(3);
    // Card references are kept so that moves can be checked by identity.
    Scene home = cell(p, 0, 0), lower = cell(p, 1, 0), goal = cell(p, 1, 1);
    // Zoomed in, a drag does not move any card.
    doubleTap();
    drag(p, 0, 0, 0, 1);
    assertSame(home, cell(p, 0, 0));
    // Zoomed out, a drag into an occupied cell or a diagonal drag leaves the card where it is.
    doubleTap();
    drag(p, 1, 0, -1, 0);
    drag(p, 1, 0, -1, 1);
    assertSame(lower, cell(p, 1, 0));
    // Sprite names carry their card's cell, so a card moved from (0,0) to (0,1) has its sprites
    // renamed with the cell digits 00 changed to 01.
    String[] from = { "avatar", "wall000", "scenebg00", "lift000", "lift000l", "lift000r", "lift100" };
    String[] to = { "avatar", "wall001", "scenebg01", "lift001", "lift001l", "lift001r", "lift101" };
    float[] x = new float[from.length];
    for (int i = 0; i < x.length; i++) x[i] = p.getSprite(from[i]).position.x;
    drag(p, 0, 0, 0, 1);
    assertSame(home, cell(p, 0, 1));
    assertTrue(cell(p, 0, 0).empty && home.avatar != null);
    // Every sprite on the card moves by exactly one cell pitch.
    for (int i = 0; i < x.length; i++)
      assertEquals(to[i], x[i] + p.level.tileWidth + p.level.tileSpacing, p.getSprite(to[i]).position.x, 0);
    // The old names no longer resolve.
    assertNull(p.getSprite("wall000"));
    // (1,0) moves up into the emptied (0,0), then the goal moves left into (1,0).
    drag(p, 1, 0, -1, 0);
    drag(p, 1, 1, 0, -1);
    assertSame(goal, cell(p, 1, 0));
    // The exit sprite follows its card: card position plus the exit's offset.
    assertEquals(goal.pixelX + goal.exits.get(0).x, p.getSprite("exit010").position.x, 0);
    assertEquals(goal.pixelY + goal.exits.get(0).y, p.getSprite("exit010").position.y, 0);
  }

  @Test
  public void arrowsAndTiltRunUpArrowsJumpAndTheNextCardOpensWhereThePortalsMatch() throws InterruptedException {
    Host.startLicensed();
    PuzzleScene p = open(0);
    Scene home = cell(p, 0, 0);
    doubleTap();
    press(p, "arrowright");
    Host.frames(120);
    Sprite a = p.getSprite("avatar");
    // Running right stops within 20 pixels of home's right edge, because no neighbouring card has
    // a matching portal.
    int edge = home.pixelX + p.level.tileWidth, width = a.bitmaps.get(a.frameIndex).getWidth();
    assertTrue(home.avatar != null && a.position.x + width <= edge && a.position.x + width > edge - 20);
    float floor = a.position.y;
    // A second finger on arrowup2 lifts the avatar more than 20 pixels within five frames.
    secondFinger(p, "arrowright", "arrowup2");
    Host.frames(5);
    assertTrue(a.position.y < floor - 20);
    // After release, 40 frames bring it back to the same floor.
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    Host.frames(40);
    assertEquals(floor, a.position.y, 0);
    // The goal slides up into (0,1); now the run carries the avatar across the edge onto that
    // card.
    doubleTap();
    drag(p, 1, 1, -1, 0);
    doubleTap();
    press(p, "arrowright");
    Host.frames(20);
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    assertTrue(home.avatar == null && cell(p, 0, 1).avatar != null && a.position.x > edge);

    // With tilt control, a tilt of -5 for ten frames moves the avatar more than 50 pixels left.
    GameState.tiltControl = true;
    p = open(2);
    doubleTap();
    a = p.getSprite("avatar");
    float x = a.position.x;
    GameState.tilt = -5;
    Host.frames(10);
    GameState.tilt = 0;
    assertTrue(a.position.x < x - 50);
    // Under tilt, tapping arrowup still jumps.
    Host.tap("arrowup");
    Host.frames(5);
    assertTrue(a.position.y < floor - 20);
  }

  @Test
  public void aWallAndObstacleFurnitureStopTheRunnerAndAJumpClearsThem() {
    Host.startLicensed();
    PuzzleScene p = open(6);
    doubleTap();
    Sprite a = p.getSprite("avatar");
    int width = a.bitmaps.get(a.frameIndex).getWidth();
    press(p, "arrowright");
    // For each block, a run of 60 frames ends with the avatar's right side at most 10 pixels
    // before it, and a jump carries the avatar past its width.
    for (String name : new String[] { "wall100", "fur000" }) {
      Sprite block = p.getSprite(name);
      Host.frames(60);
      assertTrue(name, a.position.x + width <= block.position.x && a.position.x + width > block.position.x - 10);
      secondFinger(p, "arrowright", "arrowup2");
      Host.frames(40);
      assertTrue(name, a.position.x > block.position.x + block.bitmaps.get(0).getWidth());
    }
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
  }

  /**
   * Unlike the SoundTest helper, this one has no null check, so a missing pool makes the test
   * throw.
   */
  static boolean played(int sound) throws ReflectiveOperationException {
    Field pool = Sound.class.getDeclaredField("pool");
    pool.setAccessible(true);
    return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(sound);
  }

  @Test
  public void touchingACollectableCollectsItWithItsSound() throws Exception {
    Host.startLicensed();
    PuzzleScene p = open(1);
    // Zoomed out, home slides from (0,0) right into (0,1), and its coin follows it.
    drag(p, 0, 0, 0, 1);
    Scene home = cell(p, 0, 1);
    Sprite coin = p.getSprite("col001");
    assertEquals(home.pixelX + home.collectables.get(0).x, coin.position.x, 0);
    doubleTap();
    press(p, "arrowright");
    // The coin shows frame 0 until it is collected, so the loop stops once frame 1 appears or
    // after 100 frames.
    for (int f = 0; f < 100 && coin.frameIndex == 0; f++) Host.frames(1);
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    Host.frames(1);
    assertEquals(1, coin.frameIndex);
    assertEquals(1, p.extraCounter);
    assertTrue(played(R.raw.coin));
  }

  @Test
  public void enteringALiftCarriesTheCharacterToItsTargetLift() {
    Host.startLicensed();
    PuzzleScene p = open(3);
    doubleTap();
    Sprite a = p.getSprite("avatar"), target = p.getSprite("lift100");
    press(p, "arrowright");
    int f = 0;
    // The avatar hides (alpha 0) on entering the lift, still more than 200 pixels left of the
    // target lift.
    for (; f < 100 && a.paint.getAlpha() == 255; f++) Host.frames(1);
    assertTrue(a.position.x < target.position.x - 200);
    // It reappears when the ride ends, for a total of up to 200 frames.
    for (; f < 200 && a.paint.getAlpha() == 0; f++) Host.frames(1);
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    // The avatar's middle lands over the target lift, with a 20 pixel margin.
    float middle = a.position.x + a.bitmaps.get(0).getWidth() / 2f;
    assertTrue(middle > target.position.x && middle < target.position.x + target.bitmaps.get(0).getWidth() + 20);
    assertEquals(255, p.getSprite("lift100l").paint.getAlpha());
    assertTrue(GameState.active && cell(p, 0, 0).avatar != null);
  }

  @Test
  public void reachingTheExitShowsTheStarsPopupAndSavesTheStage() throws InterruptedException {
    Host.startLicensed();
    PuzzleScene p = solve(open(0));
    assertTrue(p.levelComplete);
    // The saved score is the truncated remaining score.
    double left = p.score;
    int score = (int) left;
    // Forty frames let the popup come in.
    Host.frames(40);
    for (String s : new String[] { "popup", "score", "score_best", "next_level", "replay_level", "star3" })
      assertEquals(s, 255, p.getSprite(s).paint.getAlpha());
    assertEquals(p.getSprite("popup").position.y + 170 * 0.75 * 1.5, p.getSprite("star3").position.y, 1);
    assertEquals(0, p.getSprite("avatar").paint.getAlpha());
    assertEquals(0, p.getSprite("arrowright").paint.getAlpha());
    // The score stops falling once the level is complete.
    assertEquals(left, p.score, 0);
    // The prefs store six '|'-separated values per room, with stars under avStars1 and scores
    // under av$1.
    assertEquals(3, GameState.securityProgress[0]);
    assertEquals(score, GameState.securityScores[0]);
    SharedPreferences prefs = OfficeRush.getInstance().getPreferences(Context.MODE_PRIVATE);
    assertEquals("3|0|0|0|0|0", prefs.getString("avStars1", ""));
    assertEquals(score + "|0|0|0|0|0", prefs.getString("av$1", ""));
    // A fresh start reads the same stars and score back.
    Host.startLicensed();
    assertEquals(3, GameState.securityProgress[0]);
    assertEquals(score, GameState.getInt(1));
  }

  // taps a popup button of a finished level; the next puzzle comes after the loading screen
  static PuzzleScene next(String button, PuzzleScene finished) {
    // A popup button goes through LoadingScreen within two frames, then on to the next puzzle.
    Host.tap(button);
    Host.framesUntil(LoadingScreen.class, 2);
    return Host.framesUntil(PuzzleScene.class, 10);
  }

  @Test
  public void nextReplayExitAndBackLeadOnThroughTheRoomsToTheMenu() {
    Host.startLicensed();
    // next_level from index 0 gives levelNumber 1, and replay keeps it.
    PuzzleScene p = next("next_level", finish(open(0), 400));
    assertEquals(1, PuzzleScene.levelNumber);
    next("replay_level", finish(p, 400));
    assertEquals(1, PuzzleScene.levelNumber);
    Host.tap("exit");
    Host.framesUntil(MainMenuScreen.class, 2);

    // Room 1's first four stages are set to two stars, so finishing index 4 completes the room and
    // shows room 2's instruction screen before its first puzzle.
    Arrays.fill(GameState.securityProgress, 0, 4, 2);
    finish(open(4), 400);
    Host.tap("next_level");
    Host.framesUntil(InstructionScreen.class, 2);
    assertEquals("instr_1.png", InstructionScreen.imageName);
    Host.frames(2);
    Host.tap("next");
    Host.framesUntil(LoadingScreen.class, 2);
    Host.framesUntil(PuzzleScene.class, 10);
    assertEquals(6, PuzzleScene.levelNumber);
    Host.back();
    Host.framesUntil(MainMenuScreen.class, 2);

    // With janitor stages 0–3 at three stars, next_level after index 28 keeps the same scene and
    // shows the end popup with a final score.
    Arrays.fill(GameState.janitorProgress, 0, 4, 3);
    p = finish(open(28), 400);
    Host.tap("next_level");
    Host.frames(1);
    assertSame(p, Host.scene());
    assertEquals(255, p.getSprite("popup_end").paint.getAlpha());
    assertTrue(p.getSprite("final_score") != null);
    Host.tap("done");
    Host.framesUntil(MainMenuScreen.class, 2);
  }

  @Test
  public void aHintIsOfferedAfterFourMinutesOnTheManagerLevel() {
    Host.startLicensed();
    PuzzleScene p = open(0);
    // Moving the timer start back 240001 ms, just over four minutes, offers no hint on index 0.
    p.hintTimerStart -= 240001;
    Host.frames(1);
    assertEquals(0, p.getSprite("hint_clear").paint.getAlpha());
    // Index 12 offers the hint after the same wait.
    p = open(12);
    p.hintTimerStart -= 240001;
    Host.frames(1);
    for (String s : new String[] { "hint_clear", "hint1_yes", "hint1_no" }) assertEquals(s, 255, p.getSprite(s).paint.getAlpha());
    // Choosing no closes the hint, and it stays closed ten frames later.
    Host.tap("hint1_no");
    Host.frames(1);
    assertEquals(0, p.getSprite("hint_clear").paint.getAlpha());
    Host.frames(10);
    assertEquals(0, p.getSprite("hint_clear").paint.getAlpha());
    // Choosing yes after another wait replaces the offer with hint2_bg, which a tap closes.
    p.hintTimerStart -= 240001;
    Host.frames(1);
    Host.tap("hint1_yes");
    Host.frames(1);
    assertEquals(0, p.getSprite("hint_clear").paint.getAlpha());
    assertEquals(255, p.getSprite("hint2_bg").paint.getAlpha());
    Host.tap("hint2_bg");
    Host.frames(1);
    assertEquals(0, p.getSprite("hint2_bg").paint.getAlpha());
  }

  @Test
  public void everyShippedLevelCanBeFinishedInItsRoomsSkin() throws InterruptedException {
    Host.startLicensed();
    String[] rooms = { "security_", "secretary_", "manager_", "ceo_", "janitor_" };
    for (int i = 0; i < 30; i++) {
      PuzzleScene p = open(i);
      // i / 6 picks the room, and each room's sixth index is its bonus in the dark skin. For
      // example, 11 gives dark_ and 14 gives manager_.
      assertEquals(i % 6 == 5 ? "dark_" : rooms[i / 6], p.skinPrefix);
      assertTrue(GameState.zoomedOut);
      boolean a = cell(p, 0, 1).empty;
      drag(p, 1, a ? 1 : 0, -1, 0);
      doubleTap();
      // After zooming in, the avatar stands exactly on its card's wall.
      assertEquals("level " + i, (int) p.getSprite(a ? "wall000" : "wall001").position.y, avatarBottom(p));
      runToExit(p, a ? "arrowright" : "arrowleft");
      assertTrue("level " + i, p.levelComplete);
    }
  }

  @Test
  public void portalsMustMatchAndAFallOutOfTheBoardReturnsToTheStartCard() throws InterruptedException {
    Host.startLicensed();
    PuzzleScene p = open(0);
    // The goal slides up into (0,1) beside home.
    drag(p, 1, 1, -1, 0);
    Scene home = cell(p, 0, 0), goal = cell(p, 0, 1);
    // A portal id that does not match keeps the avatar on home through 120 frames of running.
    goal.portals.get(0).id = 2;
    doubleTap();
    press(p, "arrowright");
    Host.frames(120);
    assertTrue(home.avatar != null && goal.avatar == null);
    // With the ids matching again and the arrow still held, the avatar crosses within 20 frames.
    goal.portals.get(0).id = 1;
    Host.frames(20);
    Host.touch(MotionEvent.ACTION_UP, 0, 0);
    assertTrue(home.avatar == null && goal.avatar != null);
    Sprite a = p.getSprite("avatar");
    // Placing the avatar 10 pixels below the goal card's bottom sends it back to home's start
    // point on the next frame.
    a.position.y = goal.pixelY + p.level.tileHeight + 10;
    Host.frames(1);
    assertTrue(home.avatar != null && goal.avatar == null);
    assertEquals(home.pixelX + home.avatar.x, a.position.x, 0);
  }

  @Test
  public void starsFollowTheScoreRatioAndTheBestScoreIsKept() {
    Host.startLicensed();
    PuzzleScene p = open(0);
    // Each row gives a score and the expected frames of stars 1–3. For example, 250 shows a full
    // first star, 4 on the second and an empty third.
    int[][] hud = { { 500, 9, 9, 9 }, { 250, 9, 4, 0 }, { 100, 5, 0, 0 } };
    for (int[] h : hud) {
      p.score = h[0];
      Host.frames(1);
      for (int k = 1; k <= 3; k++) assertEquals(h[0] + " star" + k, h[k], p.getSprite("star" + k).frameIndex);
    }
    // Each row gives a threshold and the stars it earns.
    int[][] saved = { { 160, 1 }, { 200, 2 }, { 340, 3 } };
    for (int[] s : saved) {
      GameState.securityProgress[0] = 0;
      GameState.securityScores[0] = 0;
      p = open(0);
      // One point over the threshold falls a little during the frame, so the truncated saved score
      // equals the threshold. For example, 161 falls to just under 161 and is saved as 160 with
      // one star.
      p.score = s[0] + 1;
      Host.frames(1);
      finish(p, p.score);
      assertEquals(s[0] + " points", s[1], GameState.securityProgress[0]);
      assertEquals(s[0], GameState.securityScores[0]);
    }
    // A later finish at 100 keeps the best score of 340 and its three stars.
    p = open(0);
    assertEquals(340, PuzzleScene.bestScore);
    finish(p, 100);
    assertEquals(3, GameState.securityProgress[0]);
    assertEquals(340, GameState.securityScores[0]);
  }

  @Test
  public void nextIsTheFirstStageLeftThenTheBonusOnceTheRoomIsDone() {
    Host.startLicensed();
    // Room 2 has stars only on its second stage, so finishing index 9 leads to index 6, the first
    // stage still without stars.
    GameState.secretaryProgress[1] = 1;
    next("next_level", finish(open(9), 400));
    assertEquals(6, PuzzleScene.levelNumber);
    // Once room 2 has three stars everywhere, next goes to its bonus (11) and then to the next
    // room (12).
    Arrays.fill(GameState.secretaryProgress, 0, 5, 3);
    next("next_level", finish(open(10), 400));
    assertEquals(11, PuzzleScene.levelNumber);
    // The scene that next returned is read back through Host.scene and finished directly.
    next("next_level", finish((PuzzleScene) Host.scene(), 400));
    assertEquals(12, PuzzleScene.levelNumber);
  }

  @Test
  public void theScoreFallsWithTimeDownToOne() {
    Host.startLicensed();
    PuzzleScene p = open(0);
    double start = p.score;
    // After 25 frames the score has dropped by exactly maxScore/rateSeconds. For example, 500 over
    // 100 seconds takes off 5 points.
    Host.frames(25);
    assertEquals(start - p.level.maxScore / (double) p.level.rateSeconds, p.score, 1e-6);
    // The score never falls below 1.
    p.score = 1.1;
    Host.frames(2);
    assertEquals(1, p.score, 0);
  }
}
