package com.zaldaren.platformer;

import com.zaldaren.engine.core.Sprite;

/* changes the alpha of a sprite linearly to a target over a number of ticks */
public final class FadeSprite extends Actor
{
	int alpha = 0;
	int ticks = 0;
	int tick = 0;
	int startAlpha = -1;
	Sprite sprite = null;

	public final void setup(int alpha, int ticks, Sprite sprite)
	{
		this.alpha = alpha;
		this.ticks = ticks;
		this.sprite = sprite;
	}

	@Override
	public final void update(long gameTime)
	{
		if (startAlpha < 0) startAlpha = sprite.paint.getAlpha();
		tick++;
		if (tick >= ticks)
		{
			sprite.paint.setAlpha(alpha);
			finished = true;
			return;
		}
		sprite.paint.setAlpha(startAlpha + (alpha - startAlpha) * tick / ticks);
	}
}
