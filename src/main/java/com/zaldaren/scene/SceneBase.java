/*
 * Base for game scenes: it keeps string-keyed maps of bitmaps, paints, frames, sprites and
 * animation queues, plus a draw list sorted by layer. Subclasses fill these in init through the
 * load and create helpers; each helper decodes or renders a bitmap and wraps it in a Frame under
 * the same key, and the create helpers also register a Sprite. draw paints visible sprites in
 * layer order and then calls update, while tick advances the animation queues, drops finished ones
 * and then calls refresh. The sprites map also serves as the lock shared by tick, releaseBitmaps
 * and subclass touch handling.
 */
package com.zaldaren.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zaldaren.game.action.ActionQueue;
import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.officeRush.OfficeRush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class SceneBase {
    /**
     * Static, so a typeface loaded once from assets is reused by every scene and every text call
     * with the same file name.
     */
    public static HashMap typefaces = new HashMap();
    public static boolean filterEnabled = true;
    /**
     * Makes the first draw call skip sprite painting while still running update.
     */
    boolean firstFrame = true;

    HashMap bitmaps = new HashMap();
    HashMap paints = new HashMap();
    HashMap frames = new HashMap();
    /**
     * Besides mapping names to sprites, this object is the monitor held by tick, releaseBitmaps
     * and subclass touch handlers.
     */
    public HashMap sprites = new HashMap();
    public HashMap animations = new HashMap();
    public ArrayList pendingLifts = new ArrayList();

    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Passed, together with offsetX and offsetY, to every Sprite.draw call.
     */
    public double zoom = 1.0d;
    /**
     * pauseFrames sets the length of a repeating draw pause and pauseCounter counts it down; a
     * pauseFrames of 0 turns pausing off and resets the counter.
     */
    public int pauseCounter = 0;
    public int pauseFrames = 0;
    public int extraCounter = 0;

    public boolean ready = false;

    /**
     * Sprites in ascending layer order; draw walks it from start to end, so sprites on higher
     * layers are painted over lower ones.
     */
    LinkedList drawOrder = new LinkedList();

    public final Bitmap getBitmap(String key)
    {
        return (Bitmap)bitmaps.get(key);
    }
    public abstract void init();

    /**
     * With pauseFrames 3 the counter runs 0→3 (draw), 3→2 (draw), 2→1 (skip), 1→0 (skip) and then
     * resets to 3, so two of every four calls draw. A skipped call also skips update, and so does
     * a null canvas.
     */
    public final void draw(Canvas canvas)
    {
        // Count down the pause and skip drawing while it is running
        if(pauseCounter > 0 && pauseFrames != 0)
        {
            pauseCounter -= 1;

            if(pauseCounter < pauseFrames - 1)
            {
                return;
            }
        }
        else if(pauseFrames > 0)
        {
            pauseCounter = pauseFrames;
        }

        if(pauseFrames == 0)
            pauseCounter = 0;

        if(canvas == null)
            return;

        // The first call only clears the flag; sprites are painted from the second call on.
        if (firstFrame)
        {
            firstFrame = false;
        }
        else
        {
            for (int i = 0; i < drawOrder.size(); i++)
            {
                Sprite sprite = (Sprite)drawOrder.get(i);

                // Both the sprite's visible flag and the shared surfaceReady flag must be set for
                // it to be painted.
                if (sprite.visible && OfficeRush.surfaceReady)
                    sprite.draw(canvas, offsetX, offsetY, zoom, filterEnabled);
            }
        }

        // update runs after painting, and only when the surface is ready.
        if (OfficeRush.surfaceReady)
        {
            this.update();
        }
    }

    /**
     * Replaces the bitmap under key with a copy scaled by x on both axes, with sizes rounded:
     * 200×100 at 0.47 becomes 94×47. The key must already hold a bitmap. The old bitmap is
     * recycled, which is why the loaders build their Frame only after this returns.
     */
    public final void scaleBitmap(String key, float x, Bitmap.Config color)
    {
        Bitmap bmp = getBitmap(key);

        Bitmap bmpScaled = Bitmap.createBitmap(Math.round(bmp.getWidth() * x), Math.round(bmp.getHeight() * x), color);

        Canvas c = new Canvas(bmpScaled);
        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Rect dst = new Rect(0, 0, Math.round(bmp.getWidth() * x), Math.round(bmp.getHeight() * x));

        // If the scene has not registered bitmap_paint, this yields null and drawBitmap scales
        // without filtering.
        Paint paint = this.getPaint("bitmap_paint");
        c.drawBitmap(bmp, src, dst, paint);

        bitmaps.remove(key);

        bmp.recycle();
        bitmaps.put(key, bmpScaled);
    }

    /**
     * Each loader does nothing when the key is already present, so a second call with a different
     * resource or scale keeps the first image. inScaled false decodes at the resource's own pixel
     * size, without density scaling.
     */
    public final void loadBitmap(String key, int id) {
        if (bitmaps.get(key) == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            bitmaps.put(key, BitmapFactory.decodeResource(OfficeRush.getAppContext().getResources(), id, opts));
            Frame f = new Frame();
            f.setBitmap(getBitmap(key), 1);
            frames.put(key, f);
        }
    }

    public final void loadScaledBitmap(String key, int id, double scale) {
        if (bitmaps.get(key) == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            bitmaps.put(key, BitmapFactory.decodeResource(OfficeRush.getAppContext().getResources(), id, opts));
            // The scaled copy is ARGB_4444, which uses half the bytes per pixel of ARGB_8888 at
            // lower colour depth.
            scaleBitmap(key, (float) scale, Bitmap.Config.ARGB_4444);
            Frame f = new Frame();
            f.setBitmap(getBitmap(key), 1);
            frames.put(key, f);
        }
    }

    public final void loadFramedBitmap(String key, int id, double duration, double scale) {
        if (bitmaps.get(key) == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            bitmaps.put(key, BitmapFactory.decodeResource(OfficeRush.getAppContext().getResources(), id, opts));
            scaleBitmap(key, (float) scale, Bitmap.Config.ARGB_4444);
            Frame f = new Frame();
            // Unlike the three-argument loadScaledBitmap, which always uses 1, this gives the
            // frame the caller's duration.
            f.setBitmap(getBitmap(key), duration);
            frames.put(key, f);
        }
    }

    /**
     * Only forwards to loadFramedBitmap.
     */
    public final void loadScaledBitmap(String key, int id, double duration, double scale) {
        loadFramedBitmap(key, id, duration, scale);
    }

    /**
     * Renders one line of text into a new ARGB_8888 bitmap and registers a frame and a sprite
     * under key, replacing any earlier entry. Width is the measured text width, at least 1 because
     * a bitmap cannot be zero wide. Height is 1.5 × size with the baseline at size, so size 18
     * gives a 27-pixel bitmap with 9 pixels below the baseline. Null text creates nothing.
     */
    public final void createTextSprite(String key, final String paintName, String text, float size, Point point, int level, int color, String font)
    {
        if (text == null)
            return;

        Paint paint = new Paint();

        Typeface t = (Typeface)typefaces.get(font);
        if (t == null)
        {
            t = Typeface.createFromAsset(OfficeRush.getAppContext().getAssets(), font);
            typefaces.put(font, t);
        }

        paint.setTypeface(t);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setColor(color);

        int width = Math.max(1, (int)paint.measureText(text));
        int height = (int)(size * 1.5);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        canvas.drawText(text, 0, size, paint);

        bitmaps.put(key, bmp);

        Frame f = new Frame();
        f.setBitmap(getBitmap(key), 1);
        frames.put(key, f);

        this.addSprite(key, key, paintName, key, point, level, 1);

        return;
    }

    /**
     * Renders text through a TextView that is not attached to any view; layout gives it bounds so
     * draw can paint into a width×height ARGB_4444 bitmap, at size 24, in red, centred. A fixed
     * label sits at location, moved down 4 pixels except on 480-wide screens; otherwise it is
     * moved down by format. Layer 501 puts labels after layers 0 to 30.
     */
    public final void createLabel(String key, String paintName, String text, Point location, int width, int height, int format, boolean fixed)
    {
        if (text == null)
            return;

        Typeface t = (Typeface)typefaces.get("MarkerFeltThinRegular.ttf");
        if (t == null)
        {
            t = Typeface.createFromAsset(OfficeRush.getAppContext().getAssets(), "MarkerFeltThinRegular.ttf");
            typefaces.put("MarkerFeltThinRegular.ttf", t);
        }

        TextView tv = new TextView(OfficeRush.getAppContext());
        tv.layout(0, 0, width, height);
        tv.setTypeface(t);
        tv.setText(text);
        tv.setTextSize(24);
        tv.setTextColor(Color.RED);
        tv.setGravity(Gravity.CENTER);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmp);

        tv.draw(c);

        bitmaps.put(key, bmp);
        Frame f = new Frame();
        f.setBitmap(getBitmap(key), 1);
        frames.put(key, f);

        if (fixed)
        {
            Point centerPoint = new Point(location);
            if (Screen.width != 480)
                centerPoint.y += 4;
            this.addSprite(key, key, paintName, key, centerPoint, 501, 1);
        }
        else
        {
            this.addSprite(key, key, paintName, key, new Point(location.x, location.y + format), 501, 1);
        }

        return;
    }

    /**
     * The new sprite goes before the first sprite with a strictly higher layer, so equal layers
     * keep insertion order and the later one is drawn on top. With layers [10, 20, 30], a new 20
     * lands at index 2, just before the 30; when nothing is higher, it is appended.
     */
    public final void addSprite(String key, String bitmapKey, String paintKey, String frameKey, Point position, int layer, int frameCount)
    {
        Sprite sprite = new Sprite(this, bitmapKey, paintKey, frameKey, position, layer, frameCount);
        sprites.put(key, sprite);

        int index = -1;

        // Keep the draw list sorted by layer
        for (int i = 0; i < drawOrder.size(); i++)
        {
            int order = ((Sprite)drawOrder.get(i)).layer;
            if (order > sprite.layer)
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            drawOrder.add(drawOrder.size(), sprite);
        }
        else
        {
            drawOrder.add(index, sprite);
        }
    }

    public abstract boolean onTouch(MotionEvent event);
    /**
     * True only when the named sprite is active and contains the point. The name must be
     * registered: getSprite returns null for an unknown name, and calling isActive on null throws.
     */
    public final boolean isTapped(String name, Point touch)
    {
        boolean result = false;

        if (getSprite(name).isActive())
        {
            if (getSprite(name).contains(touch))
                result = true;
        }

        return result;
    }
    public final Paint getPaint(String key) {
        return (Paint)paints.get(key);
    }

    public abstract void update();

    public final Sprite getSprite(String name)
    {
        return (Sprite)sprites.get(name);
    }

    public abstract void refresh();

    public final Frame getFrame(String key) {
        return (Frame)frames.get(key);
    }

    /**
     * Recycles every bitmap and removes it through the iterator while holding the sprites lock, so
     * tick and touch handlers cannot run at the same time.
     */
    public final void releaseBitmaps()
    {
        synchronized (sprites)
        {
            for (Iterator it = bitmaps.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry pair = (Map.Entry)it.next();
                ((Bitmap)pair.getValue()).recycle();
                it.remove();
            }
        }
    }

    /**
     * Each queue is updated first; a queue that reports empty afterwards gets run() once and is
     * removed through the iterator, which is what allows removal inside the loop. refresh runs
     * after all queues, outside the lock.
     */
    public final void tick()
    {
        synchronized (sprites)
        {
            for (Iterator it = animations.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry pair = (Map.Entry)it.next();

                ((ActionQueue)pair.getValue()).update();
                if (((ActionQueue)pair.getValue()).isEmpty())
                {
                    ((ActionQueue)pair.getValue()).run();
                    it.remove();
                }
            }
        }

        this.refresh();
    }

    /**
     * Both toggles need the key to be present in animations; an unknown key yields null, and
     * setting the field then throws.
     */
    public final void finishAnimation(String key)
    {
        ((ActionQueue)animations.get(key)).finished = true;
    }

    public void playAnimation(String key)
    {
        ((ActionQueue)animations.get(key)).finished = false;
    }
}
