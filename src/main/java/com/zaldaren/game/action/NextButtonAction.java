/*
 * Runs a scale animation on the next sprite, starting at once, and registers the queue with the
 * scene under a fresh id; run does nothing.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.ScaleSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.scene.SceneBase;

public final class NextButtonAction extends ActionQueue {

	@Override
	public final void run() {
	}

	public final void enter(SceneBase scene) {
		ScaleSprite a1 = new ScaleSprite();
		a1.setup(2, Integer.MAX_VALUE, scene.getSprite("next"));
		add(a1, 2);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
