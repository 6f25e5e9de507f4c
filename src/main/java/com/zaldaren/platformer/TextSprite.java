package com.zaldaren.platformer;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.level.LevelData;
import com.zaldaren.level.Lift;
import com.zaldaren.level.Row;
import com.zaldaren.level.Scene;
import com.zaldaren.scene.SceneBase;

/* opens (fades out) or closes (fades in) one door of a lift during a lift ride */
public final class TextSprite extends Actor
{
	int ticks = 0;
	int tick = 0;
	String liftLabel = "";
	SceneBase scene = null;
	boolean leftDoor = false;
	boolean boarding = false;
	LevelData level = null;
	boolean close = false;
	boolean destination = false;
	Sprite door = null;

	public final void setup(int ticks, String liftLabel, SceneBase scene, boolean leftDoor, boolean boarding, LevelData level,
			boolean close, boolean destination, boolean firstDoor, boolean firstStep)
	{
		this.ticks = ticks;
		this.liftLabel = liftLabel;
		this.scene = scene;
		this.leftDoor = leftDoor;
		this.boarding = boarding;
		this.level = level;
		this.close = close;
		this.destination = destination;
	}

	@Override
	public final void update(long gameTime)
	{
		if (door == null)
		{
			/* the door sprite key is looked up now: the card may have moved since setup */
			search:
			for (int row = 0; row < level.rows.size(); row++)
			{
				for (int col = 0; col < ((Row)level.rows.get(row)).scenes.size(); col++)
				{
					Scene cell = (Scene)((Row)level.rows.get(row)).scenes.get(col);
					for (int j = 0; j < cell.lifts.size(); j++)
					{
						if (((Lift)cell.lifts.get(j)).label.equals(liftLabel))
						{
							door = scene.getSprite("lift" + j + row + col + (leftDoor ? "l" : "r"));
							break search;
						}
					}
				}
			}
			/* the avatar stands still from the start of the ride */
			if (boarding) GameState.active = false;
		}
		tick++;
		int alpha = close ? 255 * tick / ticks : 255 - 255 * tick / ticks;
		door.paint.setAlpha(alpha);
		if (tick < ticks) return;

		/* the avatar has stepped into the lift */
		if (boarding) scene.getSprite("avatar").paint.setAlpha(0);
		/* the ride is over: the avatar may move again (ChoiceAction shows it) */
		if (close && destination) GameState.active = true;
		finished = true;
	}
}
