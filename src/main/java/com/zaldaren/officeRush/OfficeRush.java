/*
 * Main activity that owns app-wide static state: the context and instance that other classes
 * fetch, the lock and surface flag shared with GameView, and the debug widgets. onCreate sets up
 * OpenFeint and loads saved settings and records from private preferences into GameState. It then
 * hooks up the view, the vibrator, the screen on/off receiver, sound and the license check. The
 * lifecycle callbacks start and stop the accelerometer, silence and free sound, and count each
 * event in GameState. Key and touch input become GameState flags or are passed to GameView.
 */
package com.zaldaren.officeRush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.internal.OpenFeintInternal;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;

import java.lang.reflect.Field;

public class OfficeRush extends Activity implements AccelListener {
  public static ScrollView debugScroll1 = null;
  public static TextView debugText1 = null;
  public static ScrollView debugScroll2 = null;
  public static TextView debugText2 = null;
  public static ScrollView debugScroll3 = null;
  public static EditText debugInput = null;
  public static ScrollView debugScroll4 = null;
  public static TextView debugText3 = null;
  public static String text = null;
  
  public static Integer levelA = 5;
  public static Integer levelB = 5;
  
  /**
   * Boxed value used as a monitor object around surfaceReady and the Screen sizes.
   */
  public static Integer syncLock = 5;
  /**
   * Set when a landscape surface is sized and cleared when the surface is destroyed, both under
   * syncLock.
   */
  public static boolean surfaceReady = false;  
  BroadcastReceiver screenReceiver;    
  
  private static OfficeRush instance;
  private static GameView gameView;
  /**
   * Null until onCreate runs; Accelerometer.isAvailable checks for this case.
   */
  private static Context appContext;
  
  // placeholder salt; replace with the application's own random bytes
  private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0 };
  private com.android.vending.licensing.h licenseChecker;
  private LicenseCheckerCallback licenseCallback;
    
  @Override
  public final void onAccelChanged(float x, float y, float z) {
    // Readings are rounded to whole numbers, and the y axis is stored as tilt.
    GameState.accelX = Math.round(x);
    GameState.tilt = Math.round(y);
    GameState.accelZ = Math.round(z);
  }
  
  public static Context getAppContext() {
    return appContext;    
  }
  
  public static OfficeRush getInstance() {
    return instance;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set first so that later steps, and the classes they call, can use getAppContext and
    // getInstance.
    appContext = this;
    instance = this;

    OpenFeintSettings settings = new OpenFeintSettings("Office Rush", "YOUR_PRODUCT_KEY", "YOUR_PRODUCT_SECRET", "YOUR_APP_ID");    
    // onResume later passes the current activity to OpenFeint, but only once its internal instance
    // exists.
    OpenFeint.initializeWithoutLoggingIn(this, settings, new FeintDelegate(this));
    Log.d("main", "BOFFFF " + OpenFeintInternal.getInstance());
    
    // Must come before findViewById, which needs the inflated layout to find the GameView.
    setContentView(R.layout.main);

    // On first run the defaults apply: sound on, tilt off, no selected level (-1) and empty record
    // strings.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
    GameState.soundOn = prefs.getBoolean("isSoundEnabled", true);
    GameState.tiltControl = prefs.getBoolean("isAccelEnabled", false);
    GameState.selectedLevel = prefs.getInt("selectedLevel", -1);
    // Keys 1 to 5 map to security, secretary, manager, CEO and janitor. The stars keys fill the
    // progress arrays and the $ keys fill the score arrays, each with "|" as the separator.
    GameState.loadRecords(prefs.getString("avStars1", ""), GameState.securityProgress, "|");
    GameState.loadRecords(prefs.getString("avStars2", ""), GameState.secretaryProgress, "|");
    GameState.loadRecords(prefs.getString("avStars3", ""), GameState.managerProgress, "|");
    GameState.loadRecords(prefs.getString("avStars4", ""), GameState.ceoProgress, "|");
    GameState.loadRecords(prefs.getString("avStars5", ""), GameState.janitorProgress, "|");
    GameState.loadRecords(prefs.getString("av$1", ""), GameState.securityScores, "|");
    GameState.loadRecords(prefs.getString("av$2", ""), GameState.secretaryScores, "|");
    GameState.loadRecords(prefs.getString("av$3", ""), GameState.managerScores, "|");
    GameState.loadRecords(prefs.getString("av$4", ""), GameState.ceoScores, "|");
    GameState.loadRecords(prefs.getString("av$5", ""), GameState.janitorScores, "|");    
    gameView = (GameView) findViewById(R.id.GameView);    
    // Keeps the display awake while the game view is shown.
    gameView.setKeepScreenOn(true);         
    GameState.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);    
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
    // Screen on/off broadcasts go to ScreenReceiver. The receiver is unregistered in onDestroy.
    IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenReceiver = new ScreenReceiver();
    registerReceiver(screenReceiver, screenStateFilter);      

    // Lifecycle counters: each callback below bumps its own count.
    GameState.createCount++;
    Sound.init();
        
    // The device ID and package name are passed with the salt into the checker's encoder.
    String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
    licenseCallback = new LicenseCallback(this);
    licenseChecker = new com.android.vending.licensing.h(this, this, new AESObfuscator(salt,
        getPackageName(), deviceId), "YOUR_BASE64_PUBLIC_KEY");

    licenseChecker.a(licenseCallback);
    
    try {
      // SDK_INT is read by reflection, so a platform without the field leaves multi-touch off
      // instead of failing. Level 5 and up turns it on.
      Field intSDK = Build.VERSION.class.getDeclaredField("SDK_INT");
      if (intSDK.getInt(null) >= 5) GameState.multiTouchSupported = true;           
    } catch (NoSuchFieldException e) {
    } catch (SecurityException e) {
    } catch (IllegalAccessException e) {
    }    

    GameState.licensed = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Teardown order: sensor, receiver, sound, then a blocking join of the render thread.
    if (Accelerometer.isRegistered()) Accelerometer.stop();
    unregisterReceiver(screenReceiver);
    GameState.destroyCount++;
    Sound.enabled = false;
    Sound.release();
    if (gameView != null && GameView.renderThread != null) GameView.stopRenderThread();
  }

  @Override  
  protected void onPause() {    
    super.onPause();
    // The sensor is released whenever the activity leaves the foreground, and onResume registers
    // it again.
    if (Accelerometer.isRegistered()) Accelerometer.stop();
    GameState.pauseCount++;    
    GameState.paused = true;    
    Sound.enabled = false;
    Sound.release();
  }

  @Override  
  protected void onResume() {
    super.onResume();
    // Each resume re-registers and makes this activity the reading callback.
    if (Accelerometer.isAvailable()) Accelerometer.start(this);
    GameState.resumeCount++;
    if (GameState.paused) GameState.paused = false;
    // Sound comes back only if the saved preference allows it.
    Sound.enabled = GameState.soundOn;
    if (OpenFeintInternal.getInstance() != null) OpenFeint.setCurrentActivity(this);
  }

  @Override  
  protected void onStop() {
    super.onStop();
    GameState.stopCount++;
    // Sound is disabled and freed on stop as well as on pause; the next resume re-enables it from
    // soundOn.
    Sound.enabled = false;
    Sound.release();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // Back and A are consumed and left as GameState flags; every other key gets the default
    // handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        GameState.backPressed = true;
        result = true;
        break;
      }
      case KeyEvent.KEYCODE_A: {
        GameState.keyAPressed = true;
        result = true;
        break;
      }
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returns false, leaving the event unhandled, until a render thread exists.
    return GameView.dispatchTouch(event);
  }
}
