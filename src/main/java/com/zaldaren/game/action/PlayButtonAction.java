/*
 * Slides the play button right by 200 times the menu scale, then run picks the next screen from
 * the selected level.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.MoveSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.SceneBase;

public final class PlayButtonAction extends ActionQueue {

	@Override
	public final void run() {
		// A negative level becomes 0 and goes to screen 8 without advancing; above 30 wraps to 0
		// before advancing, so 31 becomes 0 with screen 7.
		if (GameState.selectedLevel < 0) {
			GameState.selectedLevel = 0;
			GameState.nextScreen = 8;
		} else {
			if (GameState.selectedLevel > 30) {
				GameState.selectedLevel = 0;
			}
			GameState.nextScreen = 7;
			GameState.advance();
		}
	}

	public final void enter(SceneBase scene) {
		MoveSprite a1 = new MoveSprite();
		float scale = ((MainMenuScreen) scene).scale;
		a1.setup(new Point((int) (200 * scale + scene.getSprite("play_btn").position.x),
				(int) scene.getSprite("play_btn").position.y), 8,
				scene.getSprite("play_btn"));
		add(a1, 2);
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
