/*
 * Slides the level button right by 200 times the menu scale, then run sets the next screen to 3;
 * enter needs a MainMenuScreen.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.MoveSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.scene.MainMenuScreen;
import com.zaldaren.scene.SceneBase;

public final class LevelButtonAction extends ActionQueue {

	@Override
	public final void run() {
		GameState.nextScreen = 3;
	}

	public final void enter(SceneBase scene) {
		MoveSprite a1 = new MoveSprite();
		float scale = ((MainMenuScreen)scene).scale;
		// Example: with scale 1.5 the button heads 300 units right of where it starts.
		a1.setup(new Point((int)(200*scale + scene.getSprite("level_btn").position.x),
						(int)scene.getSprite("level_btn").position.y), 8,
				scene.getSprite("level_btn"));
		add(a1, 2);
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
