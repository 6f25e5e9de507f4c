/*
 * Plays the level's info panel: it pauses the level scene, holds the panel, slides it and the
 * previous level's text up by 200, slides the current level's text down by 200, then returns the
 * panel to its start; run unpauses. Call setLevel before enter.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.MoveSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.SceneBase;

public final class InfoAction extends ActionQueue {

	/**
	 * Static, so every instance shares it; once a level-7 entry sets it, each later enter returns
	 * at once without pausing.
	 */
	public static boolean shown = false;

	int level = 0;

	LevelScene scene = null;

	@Override
	public final void run() {
		scene.paused = false;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void enter(SceneBase scene) {
		if (shown)
			return;
		this.scene = (LevelScene) scene;
		this.scene.paused = true;
		this.scene.countdown = 10;

		MoveSprite a1 = new MoveSprite();
		// Target is where info already sits, so this step moves nothing; a2 waits for it to
		// finish.
		a1.setup(new Point((int) scene.getSprite("info").position.x,
				(int) scene.getSprite("info").position.y), 30,
				scene.getSprite("info"));
		add(a1, 2);

		MoveSprite a2 = new MoveSprite();
		a2.setup(new Point((int) scene.getSprite("info").position.x,
				(int) scene.getSprite("info").position.y - 200), 15,
				scene.getSprite("info"));
		add(a2, 0);

		MoveSprite a3 = new MoveSprite();
		// For level 1 this reads infostr_0.
		a3.setup(new Point((int) scene.getSprite("infostr_" + (level - 1)).position.x,
				(int) scene.getSprite("infostr_" + (level - 1)).position.y - 200),
				15, scene.getSprite("infostr_" + (level - 1)));
		add(a3, 1);

		MoveSprite a4 = new MoveSprite();
		a4.setup(new Point((int) scene.getSprite("infostr_" + level).position.x,
				(int) scene.getSprite("infostr_" + level).position.y + 200),
				15, scene.getSprite("infostr_" + level));
		add(a4, 0);

		MoveSprite a5 = new MoveSprite();
		// This target was read before any move ran, so it is the panel's original position.
		a5.setup(new Point((int) scene.getSprite("info").position.x,
				(int) scene.getSprite("info").position.y), 15,
				scene.getSprite("info"));
		add(a5, 1);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);

		if (level == 7) {
			shown = true;
		}
	}

}
