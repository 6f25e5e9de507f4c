/*
 * Runs a pulse effect from the given sprite toward the scene's avatar, and run sets the next
 * screen to 9. Call setup before enter; enter uses only the stored sprite and requires a
 * LevelScene.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.PulseSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.SceneBase;

public final class PulseAction extends ActionQueue {

	Sprite sprite;
	Sprite target;
	double scale = 0;

	@Override
	public final void run() {
		GameState.nextScreen = 9;
	}

	public final void setup(Sprite sprite, Sprite target, double scale) {
		this.sprite = sprite;
		this.target = target;
		this.scale = scale;
	}

	public final void enter(SceneBase scene) {
		PulseSprite ps = new PulseSprite();
		ps.setup(this.sprite, scene.getSprite("avatar"), (LevelScene) scene);
		add(ps, 2);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
