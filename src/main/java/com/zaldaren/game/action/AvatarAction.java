/*
 * Shows the avatar image over a given sprite as a one-action queue; when run, it bumps the scene's
 * extra counter and plays the chosen sound. Call setup before enter, since enter reads the sprite.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.ImageSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;

public final class AvatarAction extends ActionQueue {

	Sprite sprite;
	SceneBase scene;
	String soundName = "";

	@Override
	public final void run() {
		// Relies on scene, which only enter assigns.
		scene.extraCounter++;
		if (soundName != "") {
			Sound.play(soundName);
		}
	}

	public final void setup(Sprite sprite, String soundName) {
		this.sprite = sprite;
		this.soundName = soundName;
	}

	public final void enter(SceneBase scene) {
		this.scene = scene;
		ImageSprite a1 = new ImageSprite();
		a1.setup(this.sprite, scene.getSprite("avatar"));
		add(a1, 2);
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
