package com.zaldaren.officeRush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.zaldaren.engine.core.GameState;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The host's part: builds the activity and gives GameView a landscape surface that draws into a bitmap.
public final class Host {
  public static ActivityController<OfficeRush> controller;

  public static OfficeRush start(boolean renderThread) {
    controller = Robolectric.buildActivity(OfficeRush.class).setup();
    GameView view = controller.get().findViewById(R.id.GameView);
    final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
    GameState.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
    if (renderThread) view.surfaceCreated(GameState.surfaceHolder);
    view.surfaceChanged(GameState.surfaceHolder, PixelFormat.RGBA_8888, 800, 480);
    return controller.get();
  }
}
