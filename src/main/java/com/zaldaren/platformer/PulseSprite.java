package com.zaldaren.platformer;

import android.graphics.Rect;

import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.LevelScene;

/* waits until the visible avatar reaches the exit of the tutorial */
public final class PulseSprite extends Actor
{
	Sprite exit = null;
	Sprite avatar = null;

	public final void setup(Sprite exit, Sprite avatar, LevelScene scene)
	{
		this.exit = exit;
		this.avatar = avatar;
	}

	@Override
	public final void update(long gameTime)
	{
		if (avatar.paint.getAlpha() > 0 && Rect.intersects(bounds(avatar), bounds(exit))) finished = true;
	}
}
