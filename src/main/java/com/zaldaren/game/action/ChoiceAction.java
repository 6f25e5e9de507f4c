/*
 * Plays a choice as a chain: a connector from the chosen sprite to its target, text effects for
 * the choice label, a dialog toward the target, then text effects for the destination label. setup
 * must come first, since enter reads every field it sets. run works only after enter has stored
 * the scene; it queues the label in the scene's pending lifts and turns the avatar on.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.ConnectorSprite;
import com.zaldaren.platformer.DialogSprite;
import com.zaldaren.platformer.TextSprite;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;
import com.zaldaren.level.LevelData;

public final class ChoiceAction extends ActionQueue {

	Sprite sprite;
	Sprite target;
	LevelData levelData;

	String label = "";
	String destLabel = "";

	SceneBase scene = null;

	@Override
	public final void run() {
		scene.pendingLifts.add(label);
		GameState.showAvatar = true;
	}

	public final void setup(Sprite sprite, Sprite target, String label,
			String destLabel, LevelData levelData) {
		this.sprite = sprite;
		this.target = target;
		this.label = label;
		this.destLabel = destLabel;
		this.levelData = levelData;
	}

	public final void enter(SceneBase scene) {
		this.scene = scene;

		ConnectorSprite cs1 = new ConnectorSprite();
		cs1.setup(this.sprite, this.target);
		add(cs1, 2);

		TextSprite a1 = new TextSprite();
		a1.setup(20, label, scene, true, true, this.levelData, false, false, true,
				true);
		// Waits for the connector to finish; each 0 below waits for the action just before it, and
		// each 1 starts alongside the one before, so the text effects run as pairs one after
		// another.
		add(a1, 0);

		TextSprite a2 = new TextSprite();
		a2.setup(20, label, scene, false, true, this.levelData, false, false,
				false, false);
		add(a2, 1);

		TextSprite a3 = new TextSprite();
		a3.setup(20, label, scene, true, false, this.levelData, true, false,
				false, false);
		add(a3, 0);

		TextSprite a4 = new TextSprite();
		a4.setup(20, label, scene, false, false, this.levelData, true, false,
				false, false);
		add(a4, 1);

		// Starts once a4 finishes; the destination label's pairs then follow it.
		DialogSprite a10 = new DialogSprite();
		a10.setup(this.target, this.destLabel, this.levelData, this.scene,
				this.sprite);
		add(a10, 0);

		TextSprite a11 = new TextSprite();
		a11.setup(20, this.destLabel, scene, true, false, this.levelData, false,
				true, true, false);
		add(a11, 0);

		TextSprite a12 = new TextSprite();
		a12.setup(20, this.destLabel, scene, false, false, this.levelData, false,
				true, false, false);
		add(a12, 1);

		// This last pair passes 10 rather than 20 as its first argument.
		TextSprite a13 = new TextSprite();
		a13.setup(10, this.destLabel, scene, true, false, this.levelData, true, true,
				false, false);
		add(a13, 0);

		TextSprite a14 = new TextSprite();
		a14.setup(10, this.destLabel, scene, false, false, this.levelData, true,
				true, false, false);
		add(a14, 1);

		String key = "" + GameState.nextId();
		scene.animations.put(key, this);
		scene.playAnimation(key);
	}
}
