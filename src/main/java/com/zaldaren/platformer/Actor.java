package com.zaldaren.platformer;

import android.graphics.Rect;

import com.zaldaren.engine.core.Sprite;

/* one animation step of an ActionQueue; update is called once per tick */
public abstract class Actor
{
	public boolean started = false;
	public boolean finished = false;

	public abstract void update(long gameTime);

	/* world rectangle of the sprite's current frame */
	static Rect bounds(Sprite sprite)
	{
		Rect rect = new Rect(sprite.frames.get(sprite.frameIndex).bounds);
		rect.offset((int)sprite.position.x, (int)sprite.position.y);
		return rect;
	}
}
