/*
 * Slides a sprite to a target in ten ticks, starting from its position at the first update. It
 * shifts the clip path by the same step so the clip follows the sprite.
 */
package com.zaldaren.platformer;

import android.graphics.Point;
import android.graphics.PointF;

import com.zaldaren.engine.core.Sprite;

/* slides a sprite of a moved card to its target, moving its clip path along */
public final class PopupSprite extends Actor
{
	static final int TICKS = 10;

	Point target = null;
	int tick = 0;
	Sprite sprite = null;
	PointF start = null;

	public final void setup(Point target, Sprite sprite)
	{
		this.target = target;
		this.sprite = sprite;
	}

	@Override
	public final void update(long gameTime)
	{
		if (start == null) start = new PointF(sprite.position.x, sprite.position.y);
		tick++;
		float x = start.x + (target.x - start.x) * tick / TICKS;
		float y = start.y + (target.y - start.y) * tick / TICKS;
		if (tick >= TICKS)
		{
			x = target.x;
			y = target.y;
			finished = true;
		}
		// The path is offset by the step's delta; for example, moving from 0 to 50 shifts sprite
		// and path by 5 each tick.
		if (sprite.clipPath != null) sprite.clipPath.offset(x - sprite.position.x, y - sprite.position.y);
		sprite.position.x = x;
		sprite.position.y = y;
	}
}
