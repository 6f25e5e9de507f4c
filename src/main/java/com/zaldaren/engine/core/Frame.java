/*
 * Holds a rectangle and a duration for one animation frame. setBitmap sizes the rectangle to a
 * bitmap, while addPoint starts from the first point and grows the rectangle to enclose each later
 * one.
 */
package com.zaldaren.engine.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Frame
{
    public Rect bounds = new Rect();
    public double duration = 1;

    private boolean empty = true;

    public void setBitmap(Bitmap bitmap, double duration)
    {
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.duration = duration;
        empty = false;
    }

    public void addPoint(int x, int y)
    {
        if (empty)
        {
            bounds.set(x, y, x, y);
            empty = false;
        }
        else
        {
            bounds.union(x, y);
        }
    }
}
