/*
 * Shows a progress popup beside a sprite only while zoomed out, locking puzzle input and zeroing
 * pause frames until run clears the lock. Call setup before enter, since the popup point adds its
 * offsets to the sprite's position.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.PopupSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;

public final class ProgressAction extends ActionQueue {

	int offsetX = 0;
	int offsetY = 0;
	Sprite sprite = null;

	PuzzleScene scene = null;

	@Override
	public final void run() {
		scene.inputLocked = false;
		// Pause frames go back to 1 only if still zoomed out when run is called.
		if (GameState.zoomedOut)
			scene.pauseFrames = 1;
	}

	public final void setup(int offsetX, int offsetY, Sprite sprite) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.sprite = sprite;
	}

	public final void enter(SceneBase scene) {
		// When not zoomed out nothing is queued or registered, and scene stays null.
		if (!GameState.zoomedOut) {
			return;
		}
		PopupSprite a2 = new PopupSprite();
		a2.setup(new Point((int) (this.sprite.position.x + this.offsetX),
				(int) (this.sprite.position.y + this.offsetY)), this.sprite);
		add(a2, 2);
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
		this.scene = (PuzzleScene) scene;
		this.scene.inputLocked = true;
		scene.pauseFrames = 0;
	}

}
