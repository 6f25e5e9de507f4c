package com.zaldaren.game.action;

import com.zaldaren.platformer.PlatformerPlayer;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.SceneBase;
import com.zaldaren.level.Level;
import com.zaldaren.level.LevelData;

public final class FinishAction extends ActionQueue {

	Level board = null;
	Sprite sprite = null;
	LevelData palette = null;

	@Override
	public final void run() {
	}

	public final void enter(SceneBase scene) {
		GameState.active = true;
		PlatformerPlayer p1 = new PlatformerPlayer();
		p1.attach(scene, this.board, this.palette, this.sprite);
		add(p1, 2);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

	public final void setup(Level level, Sprite sprite, LevelData palette) {
		this.board = level;
		this.sprite = sprite;
		this.palette = palette;
	}

}
