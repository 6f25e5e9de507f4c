/*
 * Plays the result popup: a scaled avatar effect, then the chosen sprite fades out while the
 * target fades in and scales, the popup fades in while scaling, the stars are hidden and slid into
 * two rows, and finally they fade in pair by pair. Star positions come from the popup's position
 * at enter time and the scale from setup, so setup must come first.
 */
package com.zaldaren.game.action;

import android.graphics.Point;
import com.zaldaren.platformer.FadeSprite;
import com.zaldaren.platformer.MoveSprite;
import com.zaldaren.platformer.ScaleSprite;
import com.zaldaren.platformer.ScaledSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;

public final class StarsAction extends ActionQueue {

	Sprite sprite;
	Sprite target;
	String name = "";

	double scale = 0;

	@Override
	public final void run() {
	}

	public final void setup(Sprite sprite, Sprite target, double scale,
			String name) {
		this.sprite = sprite;
		this.target = target;
		this.scale = scale;
		this.name = name;
	}

	public final void enter(SceneBase scene) {
		ScaledSprite ss1 = new ScaledSprite();
		ss1.setup(sprite, scene.getSprite("avatar"), (PuzzleScene) scene, name);
		add(ss1, 2);

		FadeSprite a1 = new FadeSprite();
		a1.setup(0, 1, sprite);
		// This and the next two 0-mode steps each wait for the one before, so sprite fade, target
		// fade and target scale run in turn.
		add(a1, 0);

		FadeSprite a2 = new FadeSprite();
		a2.setup(255, 1, target);
		add(a2, 0);

		ScaleSprite a3 = new ScaleSprite();
		a3.setup(3, 0, target);
		add(a3, 0);

		FadeSprite a4 = new FadeSprite();
		a4.setup(255, 12, scene.getSprite("popup"));
		add(a4, 0);

		ScaleSprite a5 = new ScaleSprite();
		a5.setup(2, 0, scene.getSprite("popup"));
		add(a5, 1);

		int sx = (int) scene.getSprite("popup").position.x;
		int sy = (int) scene.getSprite("popup").position.y;
		// a4, a5 and every mode-1 hide and move below start in the same pass, so hiding and
		// sliding happen together.
		for (int k = 1; k <= 3; k++) {
			FadeSprite a6 = new FadeSprite();
			a6.setup(0, 1, scene.getSprite("star" + k));
			add(a6, 1);

			FadeSprite a7 = new FadeSprite();
			a7.setup(0, 1, scene.getSprite("starg" + k));
			add(a7, 1);
		}
		// Example: with scale 1.0 the row starts at sx + 247 and sy + 255, the best row at sx +
		// 82; each star sits 45 * scale further right, so star 3 is 90 past the first.
		int mx = sx + (int) (165 * scale * 1.5);
		int my = sy + (int) (170 * scale * 1.5);

		int best_mx = sx + (int) (55 * scale * 1.5);
		int best_my = sy + (int) (170 * scale * 1.5);

		for (int k = 1; k <= 3; k++) {
			MoveSprite a6 = new MoveSprite();
			a6.setup(new Point(mx + (int) (45 * scale * (k - 1)), my), 25,
					scene.getSprite("star" + k));
			add(a6, 1);

			MoveSprite a7 = new MoveSprite();
			a7.setup(new Point(mx + (int) (45 * scale * (k - 1)), my), 25,
					scene.getSprite("starg" + k));
			add(a7, 1);

			MoveSprite a8 = new MoveSprite();
			a8.setup(new Point(best_mx + (int) (45 * scale * (k - 1)),
					best_my), 25, scene.getSprite("starbest" + k));
			add(a8, 1);

			MoveSprite a9 = new MoveSprite();
			a9.setup(new Point(best_mx + (int) (45 * scale * (k - 1)),
					best_my), 25, scene.getSprite("stargbest" + k));
			add(a9, 1);
		}
		// In each pass a16 waits for the previous action to finish and a17 starts with it, so the
		// three star pairs appear one after another.
		for (int k = 1; k <= 3; k++) {
			FadeSprite a16 = new FadeSprite();
			a16.setup(255, 10, scene.getSprite("star" + k));
			add(a16, 0);

			FadeSprite a17 = new FadeSprite();
			a17.setup(255, 10, scene.getSprite("starg" + k));
			add(a17, 1);
		}
		for (int k = 1; k <= 3; k++) {
			if (PuzzleScene.bestScore != 0) {
				FadeSprite a16 = new FadeSprite();
				a16.setup(255, 10, scene.getSprite("starbest" + k));
				add(a16, 0);

				FadeSprite a17 = new FadeSprite();
				a17.setup(255, 10, scene.getSprite("stargbest" + k));
				add(a17, 1);
			} else {
				FadeSprite a17 = new FadeSprite();
				a17.setup(255, 10, scene.getSprite("stargbest" + k));
				add(a17, 0);
			}
		}
		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}

}
