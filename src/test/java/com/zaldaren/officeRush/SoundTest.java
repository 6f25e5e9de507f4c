/*
 * Robolectric tests that follow the game's music and sound effects through a puzzle level and
 * through the tutorial, reading playback state from Android shadows. Music is checked on each
 * Sound field: player while on the menu, menuMusic while zoomed out, and gameMusic while zoomed
 * in. Effects are checked by reading Sound's private static pool through reflection and asking its
 * shadow which resources it played. The @Before hook has to be in place before any MediaPlayer
 * loads a source.
 */
package com.zaldaren.officeRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.zaldaren.engine.core.Sound;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.LevelSceneTest;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.PuzzleScene;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
  @Before
  public void musicCanBeMade() {
    // Every data source gets a 1000 ms duration and no preparation delay, so players built from
    // raw resources can start under the shadow.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  // the track a player plays, 0 for none
  static int track(MediaPlayer music) {
    // A player that exists but is not playing also counts as 0, so asserting a track proves that
    // it is actually sounding, not just created.
    return music != null && music.isPlaying() ? shadowOf(music).getSourceResId() : 0;
  }

  /**
   * The static pool is read with get(null) because no Sound instance is needed; if no pool has
   * been created yet, the result is false instead of a NullPointerException.
   */
  static boolean played(int effect) throws Exception {
    Field f = Sound.class.getDeclaredField("pool");
    f.setAccessible(true);
    SoundPool pool = (SoundPool) f.get(null);
    return pool != null && shadowOf(pool).wasResourcePlayed(effect);
  }

  @Test
  public void aPuzzleLevelPlaysItsMusicAndEffects() throws Exception {
    // Index 19 is written to the preferences before start-up, so the play button leads straight to
    // that puzzle.
    RuntimeEnvironment.getApplication().getSharedPreferences("OfficeRush", 0).edit().putInt("selectedLevel", 19).commit();
    Host.startLicensed();
    assertEquals(R.raw.menu_music, track(Sound.player));
    Host.tap("play_btn");
    PuzzleScene s = Host.framesUntil(PuzzleScene.class, 100);
    Host.frames(2);
    // A puzzle opens zoomed out: the zoom track plays on menuMusic, and the menu player has
    // already been released to null.
    assertEquals(R.raw.zoom_music, track(Sound.menuMusic));
    assertNull(Sound.player);

    // The vertical distance between the centres of cards (1,0) and (0,0) is one row on screen, so
    // card (1,1) is dragged exactly one row up.
    PointF card = LevelSceneTest.at(s, "scenebg11");
    float up = LevelSceneTest.at(s, "scenebg10").y - LevelSceneTest.at(s, "scenebg00").y;
    Host.touch(MotionEvent.ACTION_DOWN, card.x, card.y);
    Host.touch(MotionEvent.ACTION_MOVE, card.x, card.y - up);
    Host.touch(MotionEvent.ACTION_UP, card.x, card.y - up);
    // Waits up to 100 frames for both the slide sound and the end of inputLocked, so the double
    // tap that follows arrives after the slide has finished.
    for (int i = 0; i < 100 && (!played(R.raw.card_move) || s.inputLocked); i++) Host.frames(1);
    assertTrue(played(R.raw.card_move));
    // Two quick taps zoom in; the game track takes over and the zoomed-out player is released.
    Host.tap(400, 240);
    Host.tap(400, 240);
    Host.frames(4);
    assertEquals(R.raw.game_music, track(Sound.gameMusic));
    assertNull(Sound.menuMusic);

    // Holds the right arrow, then lands a second finger on its jump arrow; two frames later the
    // jump effect must have played.
    LevelSceneTest.press(s, "arrowright", MotionEvent.ACTION_DOWN);
    Host.frames(2);
    LevelSceneTest.secondFinger(s, "arrowright");
    Host.frames(2);
    assertTrue(played(R.raw.jump));
    // Keeps running for up to 200 frames until the win effect plays; a coin picked up on the way
    // must have sounded too.
    for (int i = 0; i < 200 && !played(R.raw.win); i++) Host.frames(1);
    assertTrue(played(R.raw.coin));
    assertTrue(played(R.raw.win));
  }

  @Test
  public void theTutorialZoomsWithItsMusicAndNothingPlaysWhenSoundIsOff() throws Exception {
    Host.startLicensed();
    // The tutorial also opens zoomed out, so its first track is the zoom music.
    LevelScene s = LevelSceneTest.openTutorial();
    assertEquals("zoomed out", R.raw.zoom_music, track(Sound.menuMusic));
    LevelSceneTest.doubleTap(s);
    assertEquals(R.raw.game_music, track(Sound.gameMusic));
    // Back returns to the main menu, where the menu track starts again on player.
    Host.back();
    Host.framesUntil(MainMenuScreen.class, 5);
    Host.frames(1);
    assertEquals(R.raw.menu_music, track(Sound.player));

    // The on-state sound button turns sound off; after one frame the menu player is already null.
    Host.tap("sound_btn_on");
    Host.frames(1);
    assertNull(Sound.player);
    // With sound off, neither zoom state creates a player.
    s = LevelSceneTest.openTutorial();
    assertNull(Sound.menuMusic);
    LevelSceneTest.doubleTap(s);
    assertNull(Sound.gameMusic);
    float y = s.getSprite("avatar").position.y;
    LevelSceneTest.press(s, "arrowleft", MotionEvent.ACTION_DOWN);
    Host.frames(2);
    LevelSceneTest.secondFinger(s, "arrowleft");
    Host.frames(2);
    // The avatar still rises, so the jump input did arrive, and the missing jump effect is due
    // only to the sound setting.
    assertTrue(s.getSprite("avatar").position.y < y);
    assertFalse(played(R.raw.jump));
  }
}
