/*
 * Scrolls all twenty credit sprites up together, each by the y of credit20; run then shifts every
 * one back down by that same amount and marks the about scene launched.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.MoveSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.AboutScene;
import com.zaldaren.scene.SceneBase;

public final class CreditsAction extends ActionQueue {

	private AboutScene scene;
	private boolean flag;
	private String key;
	private float offset;

	@Override
	public final void run() {
		// run does nothing until enter has set the scene.
		if (this.scene == null)
			return;
		for (int k = 1; k <= 20; k++) {
			Sprite sprite = this.scene.getSprite("credit" + k);
			sprite.position.y += offset;
		}
		this.scene.launched = true;
	}

	public final void enter(SceneBase scene) {
		this.scene = (AboutScene) scene;
		flag = true;
		key = null;

		// Example: if credit20 sits at y 1500, credit1 at y 100 heads for y -1400, and run later
		// adds 1500 to its y.
		offset = this.scene.getSprite("credit" + 20).position.y;

		for (int k = 1; k <= 20; k++) {
			MoveSprite ms = new MoveSprite();
			ms.setup(new Point((int) this.scene.getSprite("credit" + k).position.x,
					(int) (this.scene.getSprite("credit" + k).position.y - offset)), 400,
					this.scene.getSprite("credit" + k));
			add(ms, 2);
		}
		if (flag) {
			if (key == null)
				key = "" + GameState.nextId();
			this.scene.animations.put(key, this);
			this.scene.playAnimation(key);
		}
	}

}
