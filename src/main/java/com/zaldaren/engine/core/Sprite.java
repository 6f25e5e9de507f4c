/*
 * Draws one bitmap of a sprite's frame list on a canvas, either in screen coordinates or, when
 * inWorld, through the owning scene's zoom and offset. It hit-tests touch points with the same
 * mapping. The constructor fills the bitmap and Frame lists in parallel from the scene's resource
 * maps, so frameIndex selects from both. When any of the four clip rectangles is set, they replace
 * both the whole-bitmap draw and the clip path.
 */
package com.zaldaren.engine.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.scene.SceneBase;

import java.util.ArrayList;

public class Sprite
{
    public PointF position;
    public Paint paint;
    public int frameIndex = 0;
    /**
     * May hold null entries when a key has no bitmap; draw and contains then skip that frame.
     */
    public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public ArrayList<Frame> frames = new ArrayList<Frame>();
    public int layer;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean inWorld = false;
    public Path clipPath = null;
    public int sceneKey = 0;
    // parts of the bitmap (bitmap coordinates) to draw instead of the whole bitmap
    public Rect clipLeft = null;
    public Rect clipRight = null;
    public Rect clipTop = null;
    public Rect clipBottom = null;

    private final SceneBase scene;

    public Sprite(SceneBase scene, String bitmapKey, String paintKey, String frameKey, Point pos, int layer, int frameCount)
    {
        this.scene = scene;
        this.position = new PointF(pos.x, pos.y);
        this.paint = new Paint(scene.getPaint(paintKey));
        this.layer = layer;

        for (int i = 0; i < frameCount; i++)
        {
            // Tries the per-frame key first, then the base key.
            Bitmap bitmap = scene.getBitmap(frameKey(bitmapKey, i, frameCount));
            if (bitmap == null)
                bitmap = scene.getBitmap(bitmapKey);

            Frame frame = scene.getFrame(frameKey(frameKey, i, frameCount));
            if (frame == null)
                frame = scene.getFrame(frameKey);
            // Without a stored frame, the bounds come from the bitmap, or stay an empty rectangle
            // at the origin.
            if (frame == null)
            {
                frame = new Frame();
                if (bitmap != null)
                    frame.setBitmap(bitmap, 1);
            }

            bitmaps.add(bitmap);
            frames.add(frame);
        }
    }

    // "name1" with n > 1 frames stands for name1 .. nameN
    private static String frameKey(String key, int index, int count)
    {
        // For example, "walk1" with count 3 gives walk1, walk2 and walk3; a key not ending in 1,
        // or a count of 1, is used unchanged for every frame.
        if (count > 1 && key.endsWith("1"))
            return key.substring(0, key.length() - 1) + (index + 1);
        return key;
    }

    public void draw(Canvas canvas, int offsetX, int offsetY, double zoom, boolean filter)
    {
        Bitmap bitmap = bitmaps.get(frameIndex);
        if (bitmap == null)
            return;

        // save and restore keep the zoom, translation and clip from reaching later sprites.
        canvas.save();
        if (inWorld)
        {
            // screen = (position + offset) * zoom
            canvas.scale((float) zoom, (float) zoom);
            canvas.translate(offsetX, offsetY);
            paint.setFilterBitmap(filter);
        }

        if (clipLeft != null || clipRight != null || clipTop != null || clipBottom != null)
        {
            // Each part keeps its place within the bitmap: a part at (10,0,20,8) lands at position
            // plus (10,0).
            drawPart(canvas, bitmap, clipLeft);
            drawPart(canvas, bitmap, clipRight);
            drawPart(canvas, bitmap, clipTop);
            drawPart(canvas, bitmap, clipBottom);
        }
        else
        {
            if (clipPath != null)
                canvas.clipPath(clipPath);
            canvas.drawBitmap(bitmap, position.x, position.y, paint);
        }
        canvas.restore();
    }

    private void drawPart(Canvas canvas, Bitmap bitmap, Rect part)
    {
        if (part != null)
            canvas.drawBitmap(bitmap, part, new RectF(position.x + part.left, position.y + part.top, position.x + part.right, position.y + part.bottom), paint);
    }

    public boolean isActive()
    {
        // A fully transparent sprite counts as inactive even when visible.
        return enabled && visible && paint.getAlpha() > 0;
    }

    public boolean contains(Point point)
    {
        Bitmap bitmap = bitmaps.get(frameIndex);
        if (bitmap == null)
            return false;

        // Uses the same mapping as draw for inWorld sprites; for example, position.x 50, offsetX
        // -20 and zoom 2 give left 60 and a doubled width.
        double zoom = inWorld ? scene.zoom : 1.0;
        double left = inWorld ? (position.x + scene.offsetX) * zoom : position.x;
        double top = inWorld ? (position.y + scene.offsetY) * zoom : position.y;

        return point.x >= left && point.x <= left + bitmap.getWidth() * zoom
                && point.y >= top && point.y <= top + bitmap.getHeight() * zoom;
    }

    // top-left corner of a text (drawn as createTextSprite draws it) centred on this sprite
    public Point textPosition(String text, int size, String font)
    {
        Typeface t = (Typeface)SceneBase.typefaces.get(font);
        if (t == null)
        {
            // Loaded typefaces are cached in the shared SceneBase map by asset path.
            t = Typeface.createFromAsset(OfficeRush.getAppContext().getAssets(), font);
            SceneBase.typefaces.put(font, t);
        }

        Paint textPaint = new Paint();
        textPaint.setTypeface(t);
        textPaint.setTextSize(size);

        int width = (int)textPaint.measureText(text);
        // Text height is taken as 1.5 times the size; for example, a 200-wide bitmap and 80-wide
        // text put x at position.x + 60.
        int height = (int)(size * 1.5);
        Bitmap bitmap = bitmaps.get(frameIndex);

        return new Point((int)position.x + (bitmap.getWidth() - width) / 2, (int)position.y + (bitmap.getHeight() - height) / 2);
    }

    public void reset()
    {
        frameIndex = 0;
    }
}
