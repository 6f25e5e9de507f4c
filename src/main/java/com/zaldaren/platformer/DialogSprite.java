package com.zaldaren.platformer;

import com.zaldaren.engine.core.Sprite;
import com.zaldaren.level.LevelData;
import com.zaldaren.level.Lift;
import com.zaldaren.level.Row;
import com.zaldaren.level.Scene;
import com.zaldaren.scene.SceneBase;

/* carries the avatar from the source lift to the destination lift, sprite and level cell */
public final class DialogSprite extends Actor
{
	Sprite avatar = null;
	String destLabel = "";
	LevelData level = null;
	SceneBase scene = null;
	Sprite sourceLift = null;

	public final void setup(Sprite avatar, String destLabel, LevelData level, SceneBase scene, Sprite sourceLift)
	{
		this.avatar = avatar;
		this.destLabel = destLabel;
		this.level = level;
		this.scene = scene;
		this.sourceLift = sourceLift;
	}

	@Override
	public final void update(long gameTime)
	{
		Scene source = null;
		Scene target = null;
		Sprite targetLift = null;
		for (int row = 0; row < level.rows.size(); row++)
		{
			for (int col = 0; col < ((Row)level.rows.get(row)).scenes.size(); col++)
			{
				Scene cell = (Scene)((Row)level.rows.get(row)).scenes.get(col);
				if (cell.avatar != null) source = cell;
				for (int j = 0; j < cell.lifts.size(); j++)
				{
					if (targetLift == null && ((Lift)cell.lifts.get(j)).label.equals(destLabel))
					{
						target = cell;
						targetLift = scene.getSprite("lift" + j + row + col);
					}
				}
			}
		}

		/* centred in the destination lift, at the same height above its floor as in the source lift */
		avatar.position.x = targetLift.position.x + (targetLift.bitmaps.get(targetLift.frameIndex).getWidth() - avatar.bitmaps.get(avatar.frameIndex).getWidth()) / 2;
		avatar.position.y = targetLift.position.y + avatar.position.y - sourceLift.position.y;

		/* the physics simulates the cell that holds the avatar */
		target.avatar = source.avatar;
		if (target != source) source.avatar = null;

		finished = true;
	}
}
