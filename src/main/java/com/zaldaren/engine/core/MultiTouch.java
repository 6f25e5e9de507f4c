package com.zaldaren.engine.core;

import android.view.MotionEvent;

public final class MultiTouch
{
    public static final int ACTION_MASK = 0xff;
    public static final int ACTION_POINTER_DOWN = 5;

    private final MotionEvent event;

    public MultiTouch(MotionEvent event)
    {
        this.event = event;
    }

    public int getAction()
    {
        return event.getAction();
    }

    public int getPointerCount()
    {
        return event.getPointerCount();
    }

    public float getX(int index)
    {
        return event.getX(index);
    }

    public float getY(int index)
    {
        return event.getY(index);
    }
}
