package com.zaldaren.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.officeRush.Host;
import com.zaldaren.officeRush.OfficeRush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
  @Test
  public void levelButtonOpensTheLevelMap() {
    Host.startLicensed();
    Host.framesUntil(MainMenuScreen.class, 5);
    Host.tap("level_btn");
    Host.framesUntil(LevelMapScene.class, 60);
  }

  @Test
  public void startLoadsTheSavedProgressAndShowsTheBalance() {
    // sound off, level 8 chosen, room 1's stars and scores, and a one-entry score list under av$5
    Host.prefs().edit().putBoolean("isSoundEnabled", false).putInt("selectedLevel", 8)
        .putString("avStars1", "3|2|0|0|0|0").putString("av$1", "10|20|0|0|0|0").putString("av$5", "1000").commit();
    Host.startLicensed();
    MainMenuScreen menu = Host.framesUntil(MainMenuScreen.class, 5);
    assertFalse(GameState.soundOn);
    assertEquals(0, menu.getSprite("sound_btn_on").paint.getAlpha());
    assertEquals(8, GameState.selectedLevel);
    assertArrayEquals(new int[] { 3, 2, 0, 0, 0, 0 }, GameState.securityProgress);
    Paint text = new Paint();
    text.setTypeface((Typeface) SceneBase.typefaces.get("MarkerFeltThinRegular.ttf"));
    text.setTextSize(30);
    // the balance sums every saved score, 10 + 20 + 1000 = 1030, drawn at size 30 in that face;
    // checked by width cast to int
    assertEquals((int) text.measureText("$1030"), menu.getBitmap("balance_value").getWidth());
  }

  @Test
  public void licenceRefusalShowsThePopupAndOnlyDoneAnswers() {
    // false: the licence check refuses
    OfficeRush activity = Host.start(false);
    // runs the work posted to the main looper
    shadowOf(Looper.getMainLooper()).idle();
    MainMenuScreen menu = Host.framesUntil(MainMenuScreen.class, 5);
    Host.frames(2);
    assertFalse(GameState.licensed);
    assertEquals(255, menu.getSprite("fail").paint.getAlpha());
    assertEquals(255, menu.getSprite("done").paint.getAlpha());
    // while the refusal popup is up every menu button is ignored: same scene, sound still on,
    // activity alive
    for (String button : new String[] { "play_btn", "level_btn", "sound_btn_on", "howto_btn", "info_btn" })
      Host.tap(button);
    Host.frames(30);
    assertSame(menu, Host.scene());
    assertTrue(GameState.soundOn);
    assertFalse(activity.isFinishing());
    // only done closes the activity
    Host.tap("done");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void playOpensTheIntroFirstThenTheSavedLevelBehindTheLoadingScreen() {
    Host.startLicensed();
    // with no saved level, play opens the orientation intro
    Host.tap("play_btn");
    Host.framesUntil(OrientationScreen2.class, 30);
    // the saved level is read at start, so the app is started again
    Host.prefs().edit().putInt("selectedLevel", 8).commit();
    Host.startLicensed();
    Host.tap("play_btn");
    Host.framesUntil(LoadingScreen.class, 30);
    Host.framesUntil(PuzzleScene.class, 5);
    assertEquals(8, PuzzleScene.levelNumber);
    // back leads to the menu from both the puzzle and the loading screen
    Host.back();
    Host.framesUntil(MainMenuScreen.class, 2);
    Host.tap("play_btn");
    Host.framesUntil(LoadingScreen.class, 30);
    Host.back();
    Host.framesUntil(MainMenuScreen.class, 2);
  }

  @Test
  public void settingButtonsToggleAndSoundIsSaved() {
    Host.startLicensed();
    MainMenuScreen menu = Host.framesUntil(MainMenuScreen.class, 5);
    Host.tap("sound_btn_on");
    assertFalse(GameState.soundOn);
    assertEquals(255, menu.getSprite("sound_btn_off").paint.getAlpha());
    assertFalse(Host.prefs().getBoolean("isSoundEnabled", true));
    Host.tap("accel_btn_off");
    // the off button turns tilt control on
    assertTrue(GameState.tiltControl);
    assertEquals(255, menu.getSprite("accel_btn_on").paint.getAlpha());
    Host.tap("openfeint_btn_off"); // nobody is logged in: login, no dashboard
    Host.frames(3);
    assertSame(menu, Host.scene());
    assertEquals(255, menu.getSprite("openfeint_btn_off").paint.getAlpha());
  }
}
