/*
 * Turns screen ids requested through GameState.nextScreen into live scenes and drives the current
 * scene once per call. Each frame runs under OfficeRush.syncLock. A pending id is consumed first,
 * and the new scene is built and initialised before it replaces the old one. Only then are the old
 * scene's bitmaps released, and after that the current scene is drawn and ticked.
 */
package com.zaldaren.engine.core;

import android.graphics.Canvas;

import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.scene.AboutScene;
import com.zaldaren.scene.InstructionScreen;
import com.zaldaren.scene.LevelMapScene;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.LoadingScreen;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.OrientationScreen;
import com.zaldaren.scene.OrientationScreen2;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;

public final class Director
{
    public static volatile SceneBase scene = null;
    public static volatile int mode = 0;

    // one frame of the render thread: switch to a requested scene, then draw and tick
    public static void frame(Canvas canvas)
    {
        synchronized (OfficeRush.syncLock)
        {
            int id = GameState.nextScreen;
            if (id != 0)
            {
                // Cleared before building so each request is taken once; mode keeps the id that
                // GameState.keepScreen falls back on.
                GameState.nextScreen = 0;
                mode = id;
                SceneBase old = scene;
                SceneBase next = create(id);
                next.init();
                scene = next;
                if (old != null)
                    old.releaseBitmaps();
            }

            if (scene != null)
            {
                scene.draw(canvas);
                scene.tick();
            }
        }
    }

    private static SceneBase create(int id)
    {
        switch (id)
        {
            case 1:
                return new LoadingScreen();
            case 3:
                return new LevelMapScene();
            case 4:
                return new InstructionScreen();
            case 6:
                return new LevelScene();
            case 7:
                return new PuzzleScene();
            case 8:
                return new OrientationScreen2();
            case 9:
                return new OrientationScreen();
            case 10:
                return new AboutScene();
            // Any id without a case, such as 2, 5 or 11, yields the main menu.
            default:
                return new MainMenuScreen();
        }
    }
}
