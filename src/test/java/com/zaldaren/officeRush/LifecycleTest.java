/*
 * Drives the activity lifecycle and checks the engine statics it touches: pause and stop release
 * sound and the render thread, resume and a new surface bring them back, screen off and on
 * broadcasts quiet sound and rebuild the scene, and accelerometer tilt moves the character only
 * when tilt control is on. newSurface repeats what the system does after a resume. screen sends a
 * broadcast and drains the main looper so that receivers run. waitFor polls for up to 250 × 20 ms
 * = 5 s, because the render thread works on its own thread.
 */
package com.zaldaren.officeRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.zaldaren.engine.core.Director;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.LevelSceneTest;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.OrientationScreen2;
import com.zaldaren.scene.PuzzleScene;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
  @Before
  public void musicCanBeMade() {
    // Gives every media source a 1000 ms length with no preparation delay, so the shadow
    // MediaPlayer can prepare music.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  static GameView view() {
    return Host.controller.get().findViewById(R.id.GameView);
  }

  static void newSurface() {
    view().surfaceCreated(GameState.surfaceHolder);
    view().surfaceChanged(GameState.surfaceHolder, PixelFormat.RGBA_8888, 800, 480);
  }

  // the new surface's size (the render thread's restart with a new surface is the other test's)
  static void surfaceSize() {
    // Only the size callback runs, so the render thread is neither made nor started here.
    view().surfaceChanged(GameState.surfaceHolder, PixelFormat.RGBA_8888, 800, 480);
  }

  static void screen(String action) {
    Host.controller.get().sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void pauseAndResumeReleaseSoundAndRestartTheRenderThread() throws InterruptedException {
    Host.startLicensed();
    assertNotNull("menu music", Sound.player);
    // Pause, surface loss and stop come in device order; afterwards sound is disabled, the player
    // is released and no render thread remains.
    Host.controller.pause();
    view().surfaceDestroyed(GameState.surfaceHolder);
    Host.controller.stop();
    assertFalse(Sound.enabled);
    assertNull(Sound.player);
    assertNull(GameView.renderThread);

    // Resume re-enables sound, and the new surface starts a render thread that brings music back
    // by itself, hence the wait.
    Host.controller.restart().start().resume();
    assertTrue(Sound.enabled);
    newSurface();
    RenderThread thread = GameView.renderThread;
    assertTrue(thread.isAlive());
    waitFor(() -> Sound.player != null);

    // The sound button turns sound off, and the setting holds across pause and resume: 200 ms
    // later there is still no player.
    Host.tap("sound_btn_on");
    assertNull(Sound.player);
    Host.controller.pause().resume();
    assertFalse("the setting is off", Sound.enabled);
    Thread.sleep(200);
    assertNull(Sound.player);

    Host.controller.pause().stop().destroy();
    assertFalse(thread.isAlive());
    assertNull(GameView.renderThread);
    assertFalse(Sound.enabled);
    // Cleared first so the check shows that the broadcast reached no receiver once the activity
    // was destroyed.
    ScreenReceiver.wakePending = false;
    screen(Intent.ACTION_SCREEN_ON);
    assertFalse("the screen receiver went with the activity", ScreenReceiver.wakePending);
  }

  @Test
  public void aNewSurfaceAfterTheRenderThreadEndedStartsANewOne() throws InterruptedException {
    Host.startLicensed();
    RenderThread ended = GameView.renderThread;
    // A thread made with renderThread false ends as soon as it starts; the next surface must see
    // that it is dead and make a new one.
    ended.start(); // not running: it ends at once
    ended.join();
    newSurface();
    assertTrue(GameView.renderThread.isAlive());
    // Stopped so the thread does not outlive the test.
    GameView.stopRenderThread();
  }

  @Test
  public void screenOffQuietsSoundAndScreenOnRestartsTheLevel() {
    // Written before start so the activity loads 19 as the selected level.
    RuntimeEnvironment.getApplication().getSharedPreferences("OfficeRush", 0).edit().putInt("selectedLevel", 19).commit();
    Host.startLicensed();
    Host.tap("howto_btn");
    Host.framesUntil(OrientationScreen2.class, 60);
    // Turning the screen off and on from the how-to screen returns to the main menu within one
    // frame.
    screen(Intent.ACTION_SCREEN_OFF);
    screen(Intent.ACTION_SCREEN_ON);
    surfaceSize();
    Host.framesUntil(MainMenuScreen.class, 1);

    Host.tap("play_btn");
    PuzzleScene level = Host.framesUntil(PuzzleScene.class, 100);
    Host.frames(2);
    assertNotNull("zoomed-out music", Sound.menuMusic);
    // Screen off in a puzzle level disables sound and drops menuMusic; screen on rebuilds the
    // scene as a new instance, still on level 19, with music back.
    screen(Intent.ACTION_SCREEN_OFF);
    assertFalse(Sound.enabled);
    assertNull(Sound.menuMusic);
    screen(Intent.ACTION_SCREEN_ON);
    surfaceSize();
    Host.frames(2);
    assertNotSame(level, Director.scene);
    Host.framesUntil(PuzzleScene.class, 1);
    assertEquals(19, PuzzleScene.levelNumber);
    assertNotNull(Sound.menuMusic);
  }

  @Test
  public void tiltRunsTheCharacterOnlyWithTiltControlOn() throws Exception {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // Clearing the cached availability makes Accelerometer check again and find the sensor added
    // above.
    Field available = Accelerometer.class.getDeclaredField("available"); // kept from an earlier run of the app in this JVM
    available.setAccessible(true);
    available.set(null, null);
    Host.startLicensed();
    tilt(sensors, -6);
    assertEquals(-6, GameState.tilt);
    Host.controller.pause();
    tilt(sensors, 6);
    // While paused, sensor events do not change GameState.tilt.
    assertEquals("no tilt while paused", -6, GameState.tilt);
    Host.controller.resume();

    LevelScene s = LevelSceneTest.openTutorial();
    LevelSceneTest.doubleTap(s);
    Sprite avatar = s.getSprite("avatar");
    float x = avatar.position.x;
    Host.frames(20);
    // With tilt control off, the -6 tilt left from before moves nothing over 20 frames.
    assertEquals("arrows run it, not tilt", x, avatar.position.x, 0);

    Host.back();
    Host.framesUntil(MainMenuScreen.class, 5);
    // The off button switches tilt control on.
    Host.tap("accel_btn_off");
    assertTrue(GameState.tiltControl);
    s = LevelSceneTest.openTutorial();
    LevelSceneTest.doubleTap(s);
    avatar = s.getSprite("avatar");
    x = avatar.position.x;
    tilt(sensors, -6);
    Host.frames(20);
    // A negative tilt runs the character toward smaller x.
    assertTrue(avatar.position.x < x);
    float y = avatar.position.y;
    Host.tap("arrowup");
    Host.frames(3);
    // Y grows downward, so a smaller y after the arrowup tap means a jump during tilt.
    assertTrue("one finger jumps", avatar.position.y < y);
  }

  static void tilt(SensorManager sensors, float y) {
    // Values are x, y and z: y carries the tilt and z carries gravity.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, y, 9.8f }).setTimestamp(1).build());
  }
}
