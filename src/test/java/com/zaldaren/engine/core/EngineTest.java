/*
 * Robolectric tests of sprites, frames and the scene director, mostly run against the main menu
 * scene that Host.startLicensed puts on screen. The helpers drawn and middle work out where a
 * sprite is painted and where its centre is, so tap checks hit the same rectangle that drawing
 * uses. Each Host start first resets the static game state, so the tests do not depend on the
 * order they run in. Frames are stepped by the test through Host.frames, not by a render thread.
 */
package com.zaldaren.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.zaldaren.officeRush.Host;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.SceneBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  // where a sprite's bitmap lands on screen: left, top, right, bottom after the canvas transform
  static float[] drawn(Sprite s, SceneBase scene) {
    // A one-element array lets the anonymous canvas pass its result out; only the last drawBitmap
    // call is kept.
    float[][] at = new float[1][];
    Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawBitmap(Bitmap b, float x, float y, Paint p) {
        at[0] = new float[] { x, y, x + b.getWidth(), y + b.getHeight() };
        // The corners go through the canvas's current matrix, so any translation and scale that
        // Sprite.draw applied appear in the result.
        getMatrix().mapPoints(at[0]);
      }
    };
    s.draw(canvas, scene.offsetX, scene.offsetY, scene.zoom, true);
    return at[0];
  }

  static Point middle(Sprite s) {
    Bitmap b = s.bitmaps.get(s.frameIndex);
    // Integer centre of the current frame's bitmap; for example, a 100x40 bitmap at (10, 20) gives
    // (60, 40).
    return new Point((int) s.position.x + b.getWidth() / 2, (int) s.position.y + b.getHeight() / 2);
  }

  @Test
  public void framesRunFromKey1ToKeyNAndFallBackToTheBase() {
    Host.startLicensed();
    SceneBase menu = Host.scene();
    Sprite anim = menu.getSprite("main_anim"); // "main_anim1" with 10 frames
    Sprite balance = menu.getSprite("balance_bg"); // no trailing 1: every frame is the base
    for (int i = 0; i < 10; i++) {
      assertSame(menu.getBitmap("main_anim" + (i + 1)), anim.bitmaps.get(i));
      assertSame(menu.getFrame("main_anim" + (i + 1)), anim.frames.get(i));
      assertSame(menu.getBitmap("balance_bg"), balance.bitmaps.get(i));
    }
    // Asks for 12 frames from a 10-frame key: index 9 is still main_anim10, and index 11, past the
    // last key, falls back to the base main_anim1.
    Sprite longer = new Sprite(menu, "main_anim1", "bitmap_paint", "main_anim1", new Point(0, 0), 5, 12);
    assertSame(menu.getBitmap("main_anim10"), longer.bitmaps.get(9));
    assertSame(menu.getBitmap("main_anim1"), longer.bitmaps.get(11));
    assertSame(menu.getFrame("main_anim1"), longer.frames.get(11));
  }

  // the menu's sound buttons overlap as PuzzleScene's arrows and popup buttons do: the one at alpha 0 takes no tap
  @Test
  public void eachSpriteOwnsItsPaintAndAlphaZeroTakesNoTap() {
    Host.startLicensed();
    SceneBase menu = Host.scene();
    Sprite on = menu.getSprite("sound_btn_on"), off = menu.getSprite("sound_btn_off");
    on.paint.setAlpha(255);
    off.paint.setAlpha(0);
    assertEquals(255, on.paint.getAlpha());
    // The shared bitmap_paint stays at 255 after the sprites' alphas change, which shows that each
    // sprite holds its own paint.
    assertEquals(255, menu.getPaint("bitmap_paint").getAlpha());
    Point mid = middle(on);
    assertTrue(menu.isTapped("sound_btn_on", mid));
    assertFalse(menu.isTapped("sound_btn_off", mid));
    // isActive needs both enabled and visible; clearing either one makes it false.
    on.enabled = false;
    assertFalse(on.isActive());
    on.enabled = true;
    on.visible = false;
    assertFalse(on.isActive());
  }

  // a world sprite is drawn at (position + offset) * zoom and taken there; a UI sprite ignores offset and zoom
  @Test
  public void spritesAreTappedWhereTheyAreDrawn() {
    Host.startLicensed();
    SceneBase menu = Host.scene();
    // With zoom 0.5 and offset (100, -40), a world sprite at x = 20 is drawn from (20 + 100) * 0.5
    // = 60 at half width, while a UI sprite stays at 20 at full width.
    menu.zoom = 0.5;
    menu.offsetX = 100;
    menu.offsetY = -40;
    for (boolean world : new boolean[] { true, false }) {
      Sprite s = menu.getSprite("level_btn");
      s.inWorld = world;
      float[] r = drawn(s, menu);
      float w = s.bitmaps.get(0).getWidth() * (world ? 0.5f : 1f);
      assertEquals(world ? (s.position.x + 100) * 0.5f : s.position.x, r[0], 0.01);
      assertEquals(w, r[2] - r[0], 0.01);
      // Points one pixel inside opposite corners must hit, and points two pixels outside to the
      // left, right or below must miss.
      assertTrue(s.contains(new Point((int) r[0] + 1, (int) r[1] + 1)));
      assertTrue(s.contains(new Point((int) r[2] - 1, (int) r[3] - 1)));
      assertFalse(s.contains(new Point((int) r[0] - 2, (int) r[1] + 1)));
      assertFalse(s.contains(new Point((int) r[2] + 2, (int) r[3] - 1)));
      assertFalse(s.contains(new Point((int) r[0] + 1, (int) r[3] + 2)));
    }
  }

  // a text sprite with no text still gets a bitmap to show
  @Test
  public void anEmptyTextMakesASprite() {
    Host.startLicensed();
    SceneBase menu = Host.scene();
    menu.createTextSprite("empty", "bitmap_paint", "", 20, new Point(0, 0), 1, Color.RED, "segoui.ttf");
    assertNotNull(menu.getSprite("empty"));
  }

  @Test
  public void frameBoundsComeFromItsPointsOrItsBitmap() {
    Frame outline = new Frame();
    outline.addPoint(10, 20);
    outline.addPoint(60, 20);
    outline.addPoint(60, 90);
    outline.addPoint(10, 90);
    // Outline bounds run from the smallest to the largest point coordinates.
    assertEquals(new Rect(10, 20, 60, 90), outline.bounds);
    Frame image = new Frame();
    // A bitmap frame gets bounds at the origin with the bitmap's size and keeps the given
    // duration.
    image.setBitmap(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), 2.5);
    assertEquals(new Rect(0, 0, 30, 40), image.bounds);
    assertEquals(2.5, image.duration, 0);
  }

  // replay asks for the scene already on screen: it is built anew; with nothing asked the scene stays
  @Test
  public void directorRebuildsARequestedSceneAndKeepsItOtherwise() {
    Host.startLicensed();
    SceneBase menu = Host.scene();
    Host.frames(2);
    assertSame(menu, Host.scene());
    // Asking for screen 2 while mode is already 2 still builds a new MainMenuScreen and clears the
    // request.
    GameState.nextScreen = 2;
    Host.frames(1);
    assertNotSame(menu, Host.scene());
    assertTrue(Host.scene() instanceof MainMenuScreen);
    assertEquals(2, Director.mode);
    assertEquals(0, GameState.nextScreen);
    assertNotNull(Host.scene().getSprite("level_btn"));
    // The replaced scene no longer returns its bitmaps once the new one is built.
    assertNull(menu.getBitmap("main_bg"));
  }
}
