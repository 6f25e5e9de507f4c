/*
 * Pops up a hint beside a sprite and locks the level scene while it plays; run unlocks it. enter
 * requires a LevelScene, and setup must come first because the popup point uses its sprite and
 * offsets.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.PopupSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.SceneBase;

public final class HintAction extends ActionQueue {

	int offsetX = 0;
	int offsetY = 0;
	Sprite sprite = null;

	LevelScene scene = null;

	@Override
	public final void run() {
		scene.locked = false;
	}

	public final void setup(int offsetX, int offsetY, Sprite sprite) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.sprite = sprite;
	}

	public final void enter(SceneBase scene) {
		PopupSprite a2 = new PopupSprite();
		// Example: a sprite at (120, 300) with offsets (0, -50) gives a popup point of (120, 250).
		a2.setup(new Point((int) (this.sprite.position.x + this.offsetX),
				(int) (this.sprite.position.y + this.offsetY)), this.sprite);
		add(a2, 2);
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
		this.scene = (LevelScene) scene;
		this.scene.locked = true;
	}

}
