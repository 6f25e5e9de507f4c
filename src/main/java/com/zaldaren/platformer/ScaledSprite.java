/*
 * Each tick tests whether the visible avatar overlaps the exit. Once it does, it ends the puzzle,
 * disables controls, hides the avatar and plays the sound. It then raises the stored stars and
 * score of this room and stage and saves them.
 */
package com.zaldaren.platformer;

import android.graphics.Rect;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;

/* waits until the visible avatar reaches the exit, then ends the level and records its stars and score */
public final class ScaledSprite extends Actor
{
	Sprite exit = null;
	Sprite avatar = null;
	PuzzleScene scene = null;
	String soundName = "";

	public final void setup(Sprite exit, Sprite avatar, PuzzleScene scene, String soundName)
	{
		this.exit = exit;
		this.avatar = avatar;
		this.scene = scene;
		this.soundName = soundName;
	}

	@Override
	public final void update(long gameTime)
	{
		if (avatar.paint.getAlpha() == 0 || !Rect.intersects(bounds(avatar), bounds(exit))) return;

		scene.levelComplete = true;
		GameState.controlsVisible = false;
		GameState.inputEnabled = false;
		// Alpha 0 hides the avatar, and the guard above then skips any later call.
		avatar.paint.setAlpha(0);
		Sound.play(soundName);

		/* same thresholds as the stars of the HUD */
		int stars = 1;
		// For example, a starRatio of 0.5 gives 2 stars, 0.2 gives 1 and 0.7 gives 3.
		if (scene.starRatio >= 0.3333333333333333) stars = 2;
		if (scene.starRatio >= 0.6666666666666666) stars = 3;

		int[] progress = GameState.roomStars()[scene.roomType - 1];
		int[] scores = GameState.roomScores()[scene.roomType - 1];
		// Math.max keeps the best result: a stored 3 stays when this run earns 2.
		progress[scene.stageIndex] = Math.max(progress[scene.stageIndex], stars);
		scores[scene.stageIndex] = Math.max(scores[scene.stageIndex], (int)scene.score);
		GameState.saveState();

		finished = true;
	}
}
