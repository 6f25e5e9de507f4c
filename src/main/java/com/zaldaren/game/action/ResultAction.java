/*
 * Attaches a Player to the scene with the stored level, sprite and level data, marks the game
 * state active and registers the one-action queue. setup should come before enter; run does
 * nothing.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.Player;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.SceneBase;
import com.zaldaren.level.Level;
import com.zaldaren.level.LevelData;

public final class ResultAction extends ActionQueue {

	Level skin = null;
	Sprite sprite = null;
	LevelData levelData = null;

	@Override
	public final void run() {
	}

	public final void enter(SceneBase scene) {
		GameState.active = true;
		Player p1 = new Player();
		p1.attach(scene, this.skin, this.levelData, this.sprite);
		add(p1, 2);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

	public final void setup(Level skin, Sprite sprite, LevelData levelData) {
		this.skin = skin;
		this.sprite = sprite;
		this.levelData = levelData;
	}

}
