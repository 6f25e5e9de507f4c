package com.zaldaren.platformer;

import com.zaldaren.engine.core.Sprite;

/* plays the frames of a sprite, one every interval ticks; repeats extra loops, ends on the last frame */
public final class ScaleSprite extends Actor
{
	int interval = 1;
	int repeats = 0;
	int loops = 0;
	int tick = 0;
	Sprite sprite = null;

	public final void setup(int interval, int repeats, Sprite sprite)
	{
		this.interval = interval;
		this.repeats = repeats;
		this.sprite = sprite;
	}

	@Override
	public final void update(long gameTime)
	{
		tick++;
		if (tick < interval) return;
		tick = 0;
		if (sprite.frameIndex < sprite.bitmaps.size() - 1)
		{
			sprite.frameIndex++;
		}
		else
		{
			loops++;
			sprite.frameIndex = 0;
		}
		if (sprite.frameIndex == sprite.bitmaps.size() - 1 && loops >= repeats) finished = true;
	}
}
