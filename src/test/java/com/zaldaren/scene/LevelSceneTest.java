/*
 * Robolectric tests that walk the security tutorial hint by hint, from the orientation intro
 * through zooming, running, jumping and sliding cards, and then on to the orientation screen. They
 * also cover what counts as a double tap and how exit and back leave the tutorial. The static
 * helpers turn sprite names into screen points through at, so touches land where the scene draws a
 * sprite, whether it lives in the zoomed world or stays fixed on screen. Other test classes reuse
 * openTutorial, doubleTap, at, press and secondFinger.
 */
package com.zaldaren.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.level.Scene;
import com.zaldaren.officeRush.Host;
import com.zaldaren.officeRush.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelSceneTest {
  // main menu "how to", then "next" on the orientation intro
  public static LevelScene openTutorial() {
    Host.tap("howto_btn");
    Host.framesUntil(OrientationScreen2.class, 60);
    Host.tap("next");
    LevelScene s = Host.framesUntil(LevelScene.class, 60);
    // Two more frames let the scene's first frame zoom out and show hint 1 before the caller
    // checks it.
    Host.frames(2);
    return s;
  }

  // the hint whose text is in view
  static int hint(LevelScene s) {
    int shown = 0;
    // Each visible hint adds one digit, so a single hint reads as its own number, for example 3,
    // while two hints on screen at once read as 34 and fail any single-number check.
    for (int i = 1; i <= 7; i++) if (s.getSprite("infostr_" + i).position.y > 0) shown = shown * 10 + i;
    return shown;
  }

  // frames until a hint that came has finished moving in
  static void settle(LevelScene s) {
    Host.frames(2);
    // The wait is capped at 200 frames, so a scene that never unpauses cannot hang the test.
    for (int i = 0; i < 200 && s.paused; i++) Host.frames(1);
  }

  public static void doubleTap(LevelScene s) {
    Host.tap(400, 240);
    Host.tap(400, 240);
    // A double tap can bring a new hint, and the scene stays paused while that hint moves in, so
    // settle follows.
    settle(s);
  }

  // middle of a sprite on screen
  public static PointF at(SceneBase s, String name) {
    Sprite p = s.getSprite(name);
    // World sprites are shifted by the scene offset and then scaled by the zoom; screen sprites
    // use their position unchanged. For example, a world sprite at x 100 with offsetX 20, zoom 0.5
    // and width 440 has its middle at (100+20)*0.5 + 110 = 170.
    double z = p.inWorld ? s.zoom : 1, w = p.bitmaps.get(0).getWidth() * z, h = p.bitmaps.get(0).getHeight() * z;
    return p.inWorld ? new PointF((float) ((p.position.x + s.offsetX) * z + w / 2), (float) ((p.position.y + s.offsetY) * z + h / 2))
        : new PointF((float) (p.position.x + w / 2), (float) (p.position.y + h / 2));
  }

  public static void press(SceneBase s, String arrow, int action) {
    PointF p = at(s, arrow);
    Host.touch(action, p.x, p.y);
  }

  // a second finger lands on the jump arrow (on the other side) while the first holds a run arrow
  public static void secondFinger(SceneBase s, String held) {
    // The left run arrow pairs with arrowup; any other arrow pairs with arrowup2.
    PointF a = at(s, held), b = at(s, held.equals("arrowleft") ? "arrowup" : "arrowup2");
    MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
    MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
    // Pointer 0 keeps its default id of 0 for the finger on the held arrow; pointer 1 is the
    // finger that lands.
    pp[1].id = 1;
    pc[0].x = a.x; pc[0].y = a.y; pc[1].x = b.x; pc[1].y = b.y;
    long t = SystemClock.uptimeMillis();
    // The pointer index 1 is shifted into the action's index bits, so the event reports that the
    // second of the two pointers went down; it goes straight to the controller's onTouchEvent.
    MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    Host.controller.get().onTouchEvent(e);
    // Returns the hand-built event to MotionEvent's pool once it has been dispatched.
    e.recycle();
  }

  // zoomed out: drags a card by whole cells, then lets it arrive
  static void slide(LevelScene s, String card, int columns, int rows) {
    PointF from = at(s, card);
    // The target lies a whole number of cells away: the cell pitch (tile plus spacing) times the
    // zoom gives screen pixels. For example, a 440 tile, 20 spacing and zoom 0.5 make one column
    // 230 pixels.
    float x = from.x + (float) (columns * (s.level.tileWidth + s.level.tileSpacing) * s.zoom);
    float y = from.y + (float) (rows * (s.level.tileHeight + s.level.tileSpacing) * s.zoom);
    Host.touch(MotionEvent.ACTION_DOWN, from.x, from.y);
    Host.touch(MotionEvent.ACTION_MOVE, x, y);
    Host.touch(MotionEvent.ACTION_UP, x, y);
    // Twelve frames let the card travel, and settle then waits out any hint that the slide brings.
    Host.frames(12);
    settle(s);
  }

  static Scene card(LevelScene s, int row, int column) {
    // The row is used first, then the column, to index the level's cards.
    return s.level.rows.get(row).scenes.get(column);
  }

  @Test
  public void tutorialPlaysFromTheIntroToTheEndOfOrientation() {
    Host.startLicensed();
    LevelScene s = openTutorial();
    Sprite avatar = s.getSprite("avatar");
    assertEquals("security_", s.assetPrefix);
    assertEquals(1, hint(s));
    assertTrue("the first frame zooms out", GameState.zoomedOut);

    doubleTap(s);
    assertEquals(2, hint(s));
    assertFalse(GameState.zoomedOut);

    // The ground height is recorded here so that the jump can be measured against it.
    float startX = avatar.position.x, groundY = avatar.position.y;
    press(s, "arrowleft", MotionEvent.ACTION_DOWN);
    settle(s);
    assertEquals(3, hint(s));
    assertTrue(avatar.position.x < startX);

    // The left arrow stays held while a second finger lands on its jump arrow; three frames later
    // the avatar is above the ground.
    secondFinger(s, "arrowleft");
    Host.frames(3);
    assertTrue("jumped", avatar.position.y < groundY);
    settle(s);
    assertEquals(4, hint(s));
    // The run arrow is released before zooming out again.
    press(s, "arrowleft", MotionEvent.ACTION_UP);

    doubleTap(s);
    assertEquals(5, hint(s));
    assertTrue(GameState.zoomedOut);
    // The move hint shows the move sprite and the three security frames.
    assertEquals(255, s.getSprite("move").paint.getAlpha());
    for (Sprite frame : new Sprite[] { s.securityFrameA, s.securityFrameB, s.securityFrameC })
      assertEquals(255, frame.paint.getAlpha());

    // The avatar rides its card, so sliding card (0,1) one column left moves it by exactly one
    // cell pitch, within a pixel.
    float x = avatar.position.x, cell = s.level.tileWidth + s.level.tileSpacing;
    slide(s, "scenebg01", -1, 0);
    assertEquals("the character rides its card", x - cell, avatar.position.x, 1);
    assertEquals(6, hint(s));
    slide(s, "scenebg00", 1, 0);
    assertEquals(x, avatar.position.x, 1);
    // Card (1,0) slides up into the now-empty (0,0), and the card there then has one exit.
    slide(s, "scenebg10", 0, -1);
    assertEquals("the goal card slid up", 1, card(s, 0, 0).exits.size());
    // The move sprite is hidden once this slide is done.
    assertEquals(0, s.getSprite("move").paint.getAlpha());

    doubleTap(s);
    assertEquals(7, hint(s));
    assertFalse(GameState.zoomedOut);

    // Runs left for up to 300 frames until the scene changes, and records whether double tap was
    // ever disabled on the way.
    press(s, "arrowleft", MotionEvent.ACTION_DOWN);
    boolean acrossEdge = false;
    for (int i = 0; i < 300 && Host.scene() == s; i++) {
      Host.frames(1);
      acrossEdge |= !s.doubleTapEnabled;
    }
    assertTrue("no double tap while the character crosses a portal", acrossEdge);
    Host.framesUntil(OrientationScreen.class, 1);
  }

  @Test
  public void earlyMovesNeitherSkipHintsNorLeaveTheCard() {
    Host.startLicensed();
    LevelScene s = openTutorial();
    // A slide before the move hint is refused, so cell (0,0) stays empty.
    slide(s, "scenebg10", 0, -1);
    assertTrue("no slide before the move hint", card(s, 0, 0).empty);
    // The taps zoom in, out and in again; the test expects hint 2 to survive the extra zooming.
    doubleTap(s);
    doubleTap(s);
    assertTrue(GameState.zoomedOut);
    doubleTap(s);
    assertEquals("zooming out before the jump skips nothing", 2, hint(s));

    // The avatar starts on card (0,1).
    Scene start = card(s, 0, 1);
    Sprite avatar = s.getSprite("avatar");
    press(s, "arrowright", MotionEvent.ACTION_DOWN);
    Host.frames(60);
    press(s, "arrowright", MotionEvent.ACTION_UP);
    Host.frames(1); // a frame passes before the other arrow is pressed (the held arrow's jump arrow hides)
    assertEquals(3, hint(s));
    // With no portal on the right, the run stops with the avatar's right side on the card's edge:
    // x = pixelX + tileWidth − avatar width.
    assertEquals("no portal on the right", start.pixelX + s.level.tileWidth - avatar.bitmaps.get(0).getWidth(), avatar.position.x, 1);
    press(s, "arrowleft", MotionEvent.ACTION_DOWN);
    // The left portal leads only to an empty cell, so the avatar is held at the start card's left
    // edge.
    Host.frames(100);
    press(s, "arrowleft", MotionEvent.ACTION_UP);
    assertEquals("the left portal leads to the empty cell", start.pixelX, avatar.position.x, 1);
  }

  @Test
  public void aDoubleTapIsTwoQuickTapsWithTheCharacterInItsCard() throws InterruptedException {
    Host.startLicensed();
    LevelScene s = openTutorial();
    // A tap followed by a drag must not pair up as a double tap.
    Host.tap(400, 240);
    Host.touch(MotionEvent.ACTION_DOWN, 400, 240);
    Host.touch(MotionEvent.ACTION_MOVE, 400, 300);
    Host.touch(MotionEvent.ACTION_UP, 400, 300);
    settle(s);
    assertTrue("a drag is no tap", GameState.zoomedOut);

    // The test expects 850 ms of real time between taps to be too slow for a double tap.
    Thread.sleep(850);
    Host.tap(400, 240);
    settle(s);
    assertTrue("too slow", GameState.zoomedOut);

    s.doubleTapEnabled = false; // as the player sets it while the character is across a card edge
    Host.tap(400, 240);
    settle(s);
    // This tap comes quickly after the previous one, yet it is ignored while doubleTapEnabled is
    // false.
    assertTrue(GameState.zoomedOut);

    doubleTap(s);
    assertFalse(GameState.zoomedOut);
  }

  // cards taller than wide: the lower card slides up into the empty cell
  @Test
  public void aTallCardSlidesUpToTheEmptyCellAboveIt() throws Exception {
    Host.startLicensed();
    // The tutorial map is rewritten with 300-wide, 320-tall tiles and matching x positions, and
    // Host.xmlFile serves it before the tutorial opens.
    String file = new String(Files.readAllBytes(Paths.get("src/main/res/xml/security_tutorial.xml")));
    Host.xmlFile(R.xml.security_tutorial, file.replace("tilewidth=\"440\" tileheight=\"270\"", "tilewidth=\"300\" tileheight=\"320\"")
        .replace("x=\"440\"", "x=\"300\"").replace("x=\"360\"", "x=\"200\""));
    LevelScene s = openTutorial();
    s.stage = 5; // as the move hint leaves it
    slide(s, "scenebg10", 0, -1);
    // After the upward slide, the card in (0,0) has an exit.
    assertEquals(1, card(s, 0, 0).exits.size());
  }

  @Test
  public void exitAndBackKeyGoToTheMenu() {
    Host.startLicensed();
    openTutorial();
    // The exit button returns to the menu, and the back key does the same further down.
    Host.tap("exit");
    Host.framesUntil(MainMenuScreen.class, 5);
    openTutorial();
    Host.back();
    Host.framesUntil(MainMenuScreen.class, 5);
  }
}
