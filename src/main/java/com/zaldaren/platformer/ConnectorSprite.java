package com.zaldaren.platformer;

import android.graphics.Rect;

import com.zaldaren.engine.core.Sprite;

/* waits until the visible avatar walks into a lift it was outside of before */
public final class ConnectorSprite extends Actor
{
	Sprite lift = null;
	Sprite avatar = null;
	boolean armed = false;

	public final void setup(Sprite lift, Sprite avatar)
	{
		this.lift = lift;
		this.avatar = avatar;
	}

	@Override
	public final void update(long gameTime)
	{
		if (avatar.paint.getAlpha() == 0)
		{
			armed = false;
			return;
		}
		boolean inside = Rect.intersects(bounds(avatar), bounds(lift));
		if (inside && armed) finished = true;
		if (!inside) armed = true;
	}
}
