package com.zaldaren.officeRush;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zaldaren.engine.core.Director;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.SceneBase;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

// The host's part for the launcher and the tests: builds the activity, gives GameView an 800x480
// surface that draws into a bitmap, and hands it frames, taps and keys as a device would.
public final class Host {
  public static ActivityController<OfficeRush> controller;
  /**
   * One 800x480 canvas shared by every frame; lockCanvas hands out this same one.
   */
  static final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

  // with renderThread false the caller runs the frames itself (frames(n)), which keeps tests deterministic
  public static OfficeRush start(boolean renderThread) {
    reset();
    controller = Robolectric.buildActivity(OfficeRush.class).setup();
    GameView view = controller.get().findViewById(R.id.GameView);
    // Every call other than lockCanvas returns null.
    GameState.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
    if (renderThread) view.surfaceCreated(GameState.surfaceHolder);
    else GameView.renderThread = new RenderThread(new LevelLoadHandler(view)); // made, not started: GameView takes touches
    view.surfaceChanged(GameState.surfaceHolder, PixelFormat.RGBA_8888, 800, 480);
    return controller.get();
  }

  // as tries of what lies behind the licence check begin: the refusal has arrived, then licensed is set
  public static OfficeRush startLicensed() {
    OfficeRush activity = start(false);
    // Runs what was posted to the main looper, so the licence reply is handled before licensed is
    // set.
    shadowOf(Looper.getMainLooper()).idle();
    GameState.licensed = true;
    frames(3);
    return activity;
  }

  // the statics of one run of the app (a test JVM keeps them from test to test)
  static void reset() {
    GameState.nextScreen = 0;
    GameState.licensed = false;
    GameState.backPressed = false;
    GameState.selectedLevel = -1;
    GameState.character = -1;
    GameState.zoomedOut = false;
    GameState.inputEnabled = true;
    GameState.controlsVisible = true;
    GameState.showAvatar = false;
    GameState.jumpRequested = false;
    GameState.active = true;
    GameState.paused = false;
    GameState.tilt = 0;
    // Five rooms; each room's stars and scores are cleared in place.
    for (int room = 0; room < 5; room++) {
      Arrays.fill(GameState.roomStars()[room], 0);
      Arrays.fill(GameState.roomScores()[room], 0);
    }
    // No scene and mode 0, as before the first frame.
    Director.scene = null;
    Director.mode = 0;
    OfficeRush.surfaceReady = false;
    // Cleared so start makes or starts a thread anew.
    GameView.renderThread = null;
  }

  // the app's getXml(id) reads this text once instead of the shipped file, as a changed or broken file would be read
  public static void xmlFile(int id, String text) throws Exception {
    // The same parser is returned on every getXml(id), so a second load of that id finds it
    // already read.
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(text));
    XmlResourceParser file = (XmlResourceParser) Proxy.newProxyInstance(Host.class.getClassLoader(),
        new Class[] { XmlResourceParser.class },
        (o, m, a) -> parser.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(parser, a));
    Context app = OfficeRush.getAppContext();
    Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
      @Override
      public XmlResourceParser getXml(int i) {
        // Other ids fall through to the shipped resources.
        return i == id ? file : super.getXml(i);
      }
    };
    // appContext is private and static, so it is replaced by reflection; getAppContext then
    // returns the wrapper.
    Field context = OfficeRush.class.getDeclaredField("appContext");
    context.setAccessible(true);
    context.set(null, new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return res;
      }
    });
  }

  public static SceneBase scene() {
    return Director.scene;
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++) Director.frame(canvas);
  }

  // runs frames until a scene of that class is on screen; fails after max frames
  public static <T extends SceneBase> T framesUntil(Class<T> type, int max) {
    // If the type is already on screen, no frame runs; with max 1, at most one frame runs.
    for (int i = 0; i < max && !type.isInstance(Director.scene); i++) frames(1);
    if (!type.isInstance(Director.scene))
      throw new AssertionError("expected " + type.getSimpleName() + ", on screen: " + Director.scene.getClass().getSimpleName());
    return type.cast(Director.scene);
  }

  // a finger only reaches the 800x480 screen
  public static void touch(int action, float x, float y) {
    // The upper bounds are exclusive: x = 800 and y = 480 are off the screen.
    if (x < 0 || x >= 800 || y < 0 || y >= 480) throw new AssertionError("touch off the screen at " + x + "," + y);
    long t = SystemClock.uptimeMillis();
    // Down time and event time are the same; meta state is 0.
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    controller.get().onTouchEvent(e);
    e.recycle();
  }

  public static void tap(float x, float y) {
    // Down then up at one point, with no move in between.
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  // taps the middle of a sprite as it shows on screen; fails unless the sprite lies wholly on the screen
  public static void tap(String sprite) {
    Sprite s = Director.scene.getSprite(sprite);
    if (s == null) throw new AssertionError("no sprite " + sprite);
    SceneBase sc = Director.scene;
    // A UI sprite is taken at zoom 1 with no offset, as it is drawn.
    double zoom = s.inWorld ? sc.zoom : 1.0;
    double x = s.inWorld ? (s.position.x + sc.offsetX) * zoom : s.position.x;
    double y = s.inWorld ? (s.position.y + sc.offsetY) * zoom : s.position.y;
    // The size of the frame on show, scaled as drawn.
    double w = s.bitmaps.get(s.frameIndex).getWidth() * zoom, h = s.bitmaps.get(s.frameIndex).getHeight() * zoom;
    // For example, zoom 0.5, offsetX 100 and position.x 50 put the left edge at 75.
    if (x < 0 || y < 0 || x + w > 800 || y + h > 480) throw new AssertionError(sprite + " not wholly on the screen: " + x + "," + y + " " + w + "x" + h);
    tap((float) (x + w / 2), (float) (y + h / 2));
  }

  public static void back() {
    // Only the key down is sent.
    controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
        new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
  }

  // the preferences OfficeRush.getPreferences(MODE_PRIVATE) reads and GameState.saveState writes
  public static android.content.SharedPreferences prefs() {
    // getPreferences names the file after the activity's class, OfficeRush; 0 is MODE_PRIVATE.
    return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("OfficeRush", 0);
  }
}
