/*
 * Moves a sprite linearly from where it stands on its first update to a fixed target, landing
 * exactly on the target after ticks updates.
 */
package com.zaldaren.platformer;

import android.graphics.Point;
import android.graphics.PointF;

import com.zaldaren.engine.core.Sprite;

/* moves a sprite in a straight line to a target over a number of ticks */
public final class MoveSprite extends Actor
{
	Point target = null;
	int ticks = 0;
	int tick = 0;
	Sprite sprite = null;
	PointF start = null;

	public final void setup(Point target, int ticks, Sprite sprite)
	{
		this.target = target;
		this.ticks = ticks;
		this.sprite = sprite;
	}

	@Override
	public final void update(long gameTime)
	{
		if (start == null) start = new PointF(sprite.position.x, sprite.position.y);
		tick++;
		// For example, moving x from 0 to 100 over 4 ticks gives 25, 50, 75, then 100; ticks of 0
		// or 1 jump on the first update without dividing.
		if (tick >= ticks)
		{
			sprite.position.x = target.x;
			sprite.position.y = target.y;
			finished = true;
			return;
		}
		sprite.position.x = start.x + (target.x - start.x) * tick / ticks;
		sprite.position.y = start.y + (target.y - start.y) * tick / ticks;
	}
}
