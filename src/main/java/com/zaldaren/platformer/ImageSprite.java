package com.zaldaren.platformer;

import android.graphics.Rect;

import com.zaldaren.engine.core.Sprite;

/* waits until the avatar touches a collectable, then shows its collected frame */
public final class ImageSprite extends Actor
{
	Sprite collectable = null;
	Sprite avatar = null;

	public final void setup(Sprite collectable, Sprite avatar)
	{
		this.collectable = collectable;
		this.avatar = avatar;
	}

	@Override
	public final void update(long gameTime)
	{
		if (Rect.intersects(bounds(avatar), bounds(collectable)))
		{
			collectable.frameIndex = 1;
			finished = true;
		}
	}
}
