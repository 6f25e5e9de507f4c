/*
 * Moves the player sprite through a level built as a grid of tiles, of which the tile whose avatar
 * is set holds the player. Each update handles jump and run input with friction, gravity and the
 * animation frame, then pushes the player out of walls and furniture, recentres the camera and
 * builds clip rects. Hit tests compare the player's frame bounds with wall sprites, looked up in
 * the scene by keys made from wall index, row and column. When the sprite crosses a tile edge, the
 * canShift checks look for matching portals and the shift methods hand the avatar to the
 * neighbouring tile. With no matching portal the edge acts as a wall, except the bottom edge,
 * which sends the player to the flagged tile.
 */
package com.zaldaren.platformer;

import android.graphics.PointF;
import android.graphics.Rect;

import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.LevelScene;
import com.zaldaren.scene.SceneBase;
import com.zaldaren.level.Level;
import com.zaldaren.level.LevelData;
import com.zaldaren.level.Scene;

import java.util.ArrayList;

public final class PlatformerPlayer extends Actor
{
	Level level;
	LevelData data;
	LevelScene scene;

	/**
	 * Velocities are in pixels per tick, added to the sprite position once per update.
	 */
	double velocityX;
	double velocityY;
	/**
	 * The previous values are saved just before each move; previousY also picks the pose, since a
	 * change in y from it means rising or falling.
	 */
	double previousVelocityY;
	double previousVelocityX;
	double previousX;
	double previousY;
	double maxFallSpeed;
	double maxRunSpeed;
	double gravity;

	Sprite sprite;
	/**
	 * Key of the last wall or furniture sprite hit; the push-out loops keep stepping while the
	 * player still overlaps it.
	 */
	String collidingWallKey;
	/**
	 * Step in pixels that the push-out loops move the player on each pass, set by the hit tests; 0
	 * means no push on that axis.
	 */
	float verticalPush;
	float horizontalPush;

	/**
	 * Current running frame; left-running frames use it directly and right-running ones add the
	 * per-direction frame count.
	 */
	int animFrame;
	int frameInterval;
	int frameTicks;
	boolean facingRight;
	/**
	 * Set when the avatar moves up a tile, so update runs one more vertical pass in the same tick.
	 */
	boolean landedPending;
	boolean sliding;


	public PlatformerPlayer()
	{
		this.level = null;
		this.data = null;
		this.scene = null;
		this.velocityX = 0.0;
		this.velocityY = 0.0;
		this.previousVelocityY = 0.0;
		this.previousVelocityX = 0.0;
		this.previousX = 0.0;
		this.previousY = 0.0;
		// Speeds scale with screen height against a 320-pixel base: on a 640-pixel screen the fall
		// and run caps are 12 and gravity is 2 per tick.
		this.maxFallSpeed = Screen.height / 320.0f * 6.0;
		this.maxRunSpeed = Screen.height / 320.0f * 6.0;
		this.gravity = Screen.height / 320.0f * 1.0;
		this.sprite = null;
		this.collidingWallKey = "";
		this.verticalPush = 0.0f;
		this.horizontalPush = 0.0f;
		// Running frames start at index 5, so the cycle starts there.
		this.animFrame = 5;
		this.frameInterval = 2;
		this.frameTicks = 0;
		this.facingRight = true;
		this.landedPending = false;
	}

	/**
	 * Must run before the first update, since update reads every reference stored here; a
	 * SceneBase that is not a LevelScene throws ClassCastException on the cast.
	 */
	public final void attach(SceneBase scene, Level level, LevelData data, Sprite sprite)
	{
		this.level = level;
		this.data = data;
		this.sprite = sprite;
		this.scene = (LevelScene) scene;
	}

	@Override
	public final void update(long gameTime)
	{
		if (GameState.paused) return;
		// the avatar rides a sliding card: no physics until the tick after every moved sprite has arrived
		if (scene.locked || sliding)
		{
			sliding = scene.locked;
			return;
		}
		// While inactive the player shows frame 0 and stays still, but the camera still follows
		// it.
		if (!GameState.active)
		{
			sprite.frameIndex = 0;
			clampOffset();
			velocityX = 0.0;
			velocityY = 0.0;
			return;
		}

		if (GameState.jumpRequested)
		{
			GameState.jumpRequested = false;
			Sound.play("jump");
			// A jump request during stage 3 moves the scene to stage 4, whether or not the jump
			// itself happens.
			if (scene.stage == 3)
			{
				scene.stage += 1;
				scene.pendingStage4 = true;
			}
			// A jump is allowed only with almost no vertical speed; the apex rule under gravity
			// keeps the top of a jump out of this window.
			if (Math.abs(velocityY) < 0.5)
			{
				velocityY -= this.level.jump / 16.0f;
			}
		}

		// Height of last tick's frame, used once the new frame is chosen to keep the feet in
		// place.
		int prevHeight = sprite.bitmaps.get(sprite.frameIndex).getHeight();

		// Frames 1-4 are airborne poses; running frames start at 5, left-facing first, then right-facing.
		if ((int) sprite.position.y > (int) previousY)
		{
			// y grew since the last move, so the player is falling: frame 1 or 3 by horizontal
			// direction, or by facingRight when not moving sideways.
			if (velocityX < 0.0)
			{
				sprite.frameIndex = 1;
				facingRight = true;
			}
			else if (velocityX > 0.0)
			{
				facingRight = false;
				sprite.frameIndex = 3;
			}
			else
			{
				if (facingRight) sprite.frameIndex = 1;
				else sprite.frameIndex = 3;
			}
		}
		else if ((int) sprite.position.y < (int) previousY)
		{
			// y shrank, so the player is rising: frame 2 or 4, chosen by the same rule.
			if (velocityX < 0.0)
			{
				sprite.frameIndex = 2;
				facingRight = true;
			}
			else if (velocityX > 0.0)
			{
				facingRight = false;
				sprite.frameIndex = 4;
			}
			else
			{
				if (facingRight) sprite.frameIndex = 2;
				else sprite.frameIndex = 4;
			}
		}
		else
		{
			// On the ground frameTicks counts ticks, and the running frame moves on once every
			// frameInterval ticks, every 2nd tick by default.
			frameTicks += 1;
			if (velocityX < -1.0)
			{
				if (frameTicks >= frameInterval)
				{
					frameTicks = 0;
					animFrame += 1;
					// Example: 13 bitmaps give (13 - 5) / 2 = 4 running frames per direction, so
					// animFrame runs 5 to 8 and wraps to 5.
					int runFrameCount = (sprite.bitmaps.size() - 5) / 2;
					if (animFrame >= 5 + runFrameCount)
					{
						animFrame = 5;
					}
				}
				sprite.frameIndex = animFrame;
			}
			else if (velocityX > 1.0)
			{
				int runFrameCount = (sprite.bitmaps.size() - 5) / 2;
				if (frameTicks >= frameInterval)
				{
					frameTicks = 0;
					animFrame += 1;
					if (animFrame >= 5 + runFrameCount)
					{
						animFrame = 5;
					}
				}
				// Right-running frames follow the left ones: with 4 per direction, animFrame 5 to
				// 8 shows frames 9 to 12.
				sprite.frameIndex = runFrameCount + animFrame;
			}
			else
			{
				// A speed under 1 pixel per tick either way counts as standing.
				sprite.frameIndex = 0;
			}
		}
		// Moving y by the height change keeps the bottom edge fixed: a 40-pixel frame replaced by
		// a 48-pixel one moves the sprite up 8.
		int heightDiff = sprite.bitmaps.get(sprite.frameIndex).getHeight() - prevHeight;
		sprite.position.y -= heightDiff;

		if (GameState.moving)
		{
			previousX = sprite.position.x;
			previousVelocityX = velocityX;
			double tilt;
			// Tilt counts only with tilt control on; a held button replaces it with full run
			// speed, and right wins when both are held.
			if (GameState.tiltControl) tilt = GameState.tilt;
			else tilt = 0.0;
			if (scene.leftHeld) tilt = -maxRunSpeed;
			if (scene.rightHeld) tilt = maxRunSpeed;
			// Input inside ±1.5 counts as none and lets friction act instead.
			if (tilt > 1.5 || tilt < -1.5)
			{
				// The speed gains a quarter of the input: held buttons at a run speed of 6 add 1.5
				// per tick until the cap.
				velocityX += tilt / 4.0;
				if (scene.stage == 2)
				{
					scene.pendingStage3 = true;
				}
			}
			else
			{
				// Friction takes 5 off the speed each tick and stops at zero instead of reversing.
				if (velocityX > 0.0)
				{
					velocityX -= 5.0;
					if (velocityX < 0.0) velocityX = 0.0;
				}
				else
				{
					velocityX += 5.0;
					if (velocityX > 0.0) velocityX = 0.0;
				}
			}
			if (velocityX > maxRunSpeed) velocityX = maxRunSpeed;
			if (velocityX < -maxRunSpeed) velocityX = -maxRunSpeed;
			// Speeds under 1 pixel leave x untouched; the move from previousX is cut to whole
			// pixels.
			if (Math.abs(velocityX) >= 1.0)
			{
				sprite.position.x = (int) (previousX + velocityX);
			}
		}

		// The scan goes on after collidesWithWall hands the avatar right or down, so the tile that
		// receives it is checked again later in this pass; break ends only the current row.
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				if (collidesWithWall(tile, row, col, false))
				{
					velocityX = 0.0;
					if (horizontalPush != 0.0f)
					{
						// Steps by horizontalPush until overlapsTile reports false; overlapsTile
						// can change horizontalPush between steps.
						do
						{
							sprite.position.x += horizontalPush;
						}
						while (overlapsTile(tile, collidingWallKey));
						sprite.position.x = (int) sprite.position.x;
					}
					break;
				}
			}
		}

		if (GameState.moving)
		{
			previousY = sprite.position.y;
			previousVelocityY = velocityY;
			velocityY += gravity;
			// When rising speed falls inside ±0.5 at the top of a jump it is set to 0.5 downward,
			// so no jump is accepted in mid air.
			if (Math.abs(velocityY) < 0.5 && previousVelocityY < 0.0)
			{
				velocityY = 0.5;
			}
			sprite.position.y = (float) (previousY + velocityY);
			// The cap comes after the move, so a tick at full fall speed moves maxFallSpeed +
			// gravity: 6 + 1 = 7 pixels on a 320-pixel-tall screen.
			if (velocityY > maxFallSpeed) velocityY = maxFallSpeed;
		}

		// Same scan as the horizontal pass, but the top-half probe decides whether the player is
		// pushed down off a ceiling or up out of a floor.
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				if (collidesWithWall(tile, row, col, true))
				{
					resolveVerticalHit(tile);
					break;
				}
			}
		}

		// shiftUpTile moves the avatar to a row the pass above has already passed, so a second
		// pass handles the new tile in this tick.
		if (landedPending)
		{
			for (int row = 0; row < data.rows.size(); row++)
			{
				for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
				{
					Scene tile = data.rows.get(row).scenes.get(col);
					if (tile.avatar == null) continue;
					if (collidesWithWall(tile, row, col, true))
					{
						resolveVerticalHit(tile);
						break;
					}
				}
			}
		}
		landedPending = false;

		// The camera follows the player's final position for this tick.
		clampOffset();

		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;

				Frame frame = sprite.frames.get(sprite.frameIndex);
				PointF position = sprite.position;
				Rect bounds = frame.bounds;
				// Double tap stays on only while the whole frame lies inside the occupied tile.
				scene.doubleTapEnabled = true;
				if (position.x < tile.pixelX
					|| position.x + bounds.width() > tile.pixelX + data.tileWidth
					|| position.y < tile.pixelY
					|| position.y + bounds.height() > tile.pixelY + data.tileHeight)
				{
					scene.doubleTapEnabled = false;
				}

				// Split the sprite into clip rects where it crosses the tile's left or top edge.
				int marginX = data.tileSpacing;
				// Example: tile left edge at 110, sprite x at 90, spacing 10: the gap of 20 is
				// larger than the spacing, so clipLeft spans 0 to 9 and clipRight 20 to the bitmap
				// width.
				int marginY = data.tileSpacing;
				sprite.clipLeft = null;
				sprite.clipRight = null;
				sprite.clipTop = null;
				sprite.clipBottom = null;
				if (position.x < tile.pixelX)
				{
					if (tile.pixelX - position.x > marginX)
					{
						sprite.clipLeft = new Rect(0, 0, (int) (tile.pixelX - position.x - (float) marginX - 1.0f), sprite.bitmaps.get(0).getHeight());
						sprite.clipRight = new Rect((int) (tile.pixelX - position.x), 0, sprite.bitmaps.get(0).getWidth(), sprite.bitmaps.get(0).getHeight());
					}
					else
					{
						// The sprite is past the left edge by no more than the spacing, so only
						// the part from the edge inward gets a rect.
						sprite.clipRight = new Rect((int) (tile.pixelX - position.x), 0, sprite.bitmaps.get(0).getWidth(), sprite.bitmaps.get(0).getHeight());
					}
				}
				else if (position.y < tile.pixelY)
				{
					if (tile.pixelY - position.y > marginY)
					{
						sprite.clipTop = new Rect(0, 0, sprite.bitmaps.get(0).getWidth(), (int) (tile.pixelY - position.y - marginY));
						sprite.clipBottom = new Rect(0, (int) (tile.pixelY - position.y), sprite.bitmaps.get(0).getWidth(), sprite.bitmaps.get(0).getHeight());
					}
					else
					{
						sprite.clipTop = new Rect(0, (int) (tile.pixelY - position.y), sprite.bitmaps.get(0).getWidth(), sprite.bitmaps.get(0).getHeight());
					}
				}
				else
				{
					// The sprite starts inside the tile on both axes, so one rect covers the whole
					// first bitmap.
					sprite.clipLeft = new Rect(0, 0, sprite.bitmaps.get(0).getWidth(), sprite.bitmaps.get(0).getHeight());
				}
			}
		}
	}

	/**
	 * Centres the sprite's middle on screen at the current zoom, then clamps the offsets so the
	 * view never scrolls past the world's top-left or bottom-right edge.
	 */
	private void clampOffset()
	{
		scene.offsetX = (int) -(sprite.position.x - Screen.width / scene.zoom / 2.0 + sprite.bitmaps.get(sprite.frameIndex).getWidth() / 2);
		scene.offsetY = (int) -(sprite.position.y - Screen.height / scene.zoom / 2.0 + sprite.bitmaps.get(sprite.frameIndex).getHeight() / 2);
		if (scene.offsetX > 0) scene.offsetX = 0;
		if (scene.offsetY > 0) scene.offsetY = 0;
		// World size counts a spacing gap on both sides of each tile: 3 columns 100 wide with
		// spacing 10 give 4 × 10 + 3 × 100 = 340, times zoom.
		int worldWidth = (int) (((data.columnCount + 1) * data.tileSpacing + data.columnCount * data.tileWidth) * scene.zoom);
		int worldHeight = (int) (((data.rowCount + 1) * data.tileSpacing + data.rowCount * data.tileHeight) * scene.zoom);
		if (scene.offsetX < -worldWidth + Screen.width)
			scene.offsetX = -worldWidth + Screen.width;
		if (scene.offsetY < -worldHeight + Screen.height)
			scene.offsetY = -worldHeight + Screen.height;
	}

	/**
	 * A hit while rising becomes a slow fall of 1 and any other hit stops vertical motion; then
	 * the player steps by verticalPush until overlapsTile reports false.
	 */
	private void resolveVerticalHit(Scene tile)
	{
		if (velocityY < 0.0) velocityY = 1.0;
		else velocityY = 0.0;
		if (verticalPush != 0.0f)
		{
			do
			{
				sprite.position.y += verticalPush;
			}
			while (overlapsTile(tile, collidingWallKey));
		}
	}

	/**
	 * Returns true when the player must be pushed back, with the push direction already set, and
	 * false when clear or after the avatar moved to another tile. Walls are tested first, then
	 * furniture, then the tile's own edges on the chosen axis.
	 */
	private boolean collidesWithWall(Scene tile, int row, int col, boolean vertical)
	{
		Frame frame = sprite.frames.get(sprite.frameIndex);
		PointF position = sprite.position;
		Rect bounds = frame.bounds;

		for (int wallIndex = 0; wallIndex < tile.polygons.size(); wallIndex++)
		{
			// The key joins index, row and column as plain digits: wall 1 in row 2, column 3 gives
			// "wall123".
			String key = "wall" + wallIndex + row + col;
			Frame wallFrame = scene.getSprite(key).frames.get(scene.getSprite(key).frameIndex);
			PointF wallPosition = scene.getSprite(key).position;

			// A copy of the frame bounds is moved to the wall sprite's world position, so the
			// frame's own Rect stays as it is.
			Rect wallBounds = new Rect(wallFrame.bounds);
			int w = wallBounds.width();
			int h = wallBounds.height();
			wallBounds.left = (int) (wallBounds.left + wallPosition.x);
			wallBounds.top = (int) (wallBounds.top + wallPosition.y);
			wallBounds.right = wallBounds.left + w;
			wallBounds.bottom = wallBounds.top + h;

			boolean hit = wallBounds.intersects(
				(int) (bounds.left + position.x),
				(int) (bounds.top + position.y),
				(int) (bounds.right + position.x),
				(int) (bounds.bottom + position.y));

			if (!hit) continue;
			collidingWallKey = key;

			// Top-half probe: a wall touching the upper half is a ceiling and pushes down by 2;
			// otherwise it is a floor and pushes up by 0.5.
			if (vertical)
			{
				Rect probe = new Rect();
				probe.left = (int) (bounds.left + position.x);
				probe.top = (int) (bounds.top + position.y);
				probe.right = probe.left + bounds.width();
				probe.bottom = probe.top + bounds.height() / 2;

				hit = wallBounds.intersects(probe.left, probe.top, probe.right, probe.bottom);
				if (hit) verticalPush = 2.0f;
				else verticalPush = -0.5f;
				horizontalPush = 0.0f;
			}
			else
			{
				// Left-half probe: a wall in the left half pushes the player right; otherwise
				// left, one pixel per step.
				Rect probe = new Rect();
				probe.left = (int) (bounds.left + position.x);
				probe.top = (int) (bounds.top + position.y);
				probe.right = probe.left + bounds.width() / 2;
				probe.bottom = probe.top + bounds.height();

				hit = wallBounds.intersects(probe.left, probe.top, probe.right, probe.bottom);
				if (hit) horizontalPush = 1.0f;
				else horizontalPush = -1.0f;
				verticalPush = 0.0f;
			}
			return true;
		}

		boolean furnitureHit = collidesWithWalls(tile.furniture, row, col, "fur", vertical);
		if (furnitureHit) return true;

		// GameState receives the player's right edge and the tile's right edge x.
		GameState.markerX = (int) (position.x + bounds.width());
		GameState.markerY = tile.pixelX + data.tileWidth;

		// No wall was hit, so the tile's own edges apply, acting as walls where no portal links to
		// the neighbour.
		if (!vertical)
		{
			if (position.x + bounds.width() > tile.pixelX + data.tileWidth)
			{
				if (!canShiftRight())
				{
					horizontalPush = -1.0f;
					return true;
				}
				// The outer test already puts the right edge past the tile, so for any frame at
				// least one pixel wide this holds and the avatar moves as soon as the edge
				// crosses; on the left the whole sprite must be out first.
				if (position.x + bounds.width() + bounds.width() - 1.0f > tile.pixelX + data.tileWidth)
				{
					shiftRightTile();
					return false;
				}
			}

			if (position.x < tile.pixelX)
			{
				if (!canShiftLeft())
				{
					horizontalPush = 1.0f;
					return true;
				}
				if (position.x + bounds.width() - 1.0f < tile.pixelX)
				{
					shiftLeftTile();
					return false;
				}
			}
		}
		else
		{
			if (position.y < tile.pixelY)
			{
				if (!canShiftUp())
				{
					verticalPush = 1.0f;
					return true;
				}
				if (position.y + bounds.height() - 1.0f < tile.pixelY)
				{
					shiftUpTile();
					return false;
				}
			}

			// Leaving through the bottom counts only once the bottom edge is more than
			// maxFallSpeed below the tile; with no portal below, the player is sent to the flagged
			// tile.
			if (position.y + bounds.height() - maxFallSpeed > tile.pixelY + data.tileHeight)
			{
				if (!canShiftDown())
				{
					relocateToLastTile();
					return false;
				}
				shiftDownTile();
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs the same hit test and push setup as the wall loop in collidesWithWall for sprites whose
	 * keys start with prefix, skipping disabled ones; only the list's size is read.
	 */
	private boolean collidesWithWalls(ArrayList walls, int row, int col, String prefix, boolean vertical)
	{
		Frame frame = sprite.frames.get(sprite.frameIndex);
		PointF position = sprite.position;

		for (int wallIndex = 0; wallIndex < walls.size(); wallIndex++)
		{
			String key = prefix + wallIndex + row + col;
			if (!scene.getSprite(key).enabled) continue;
			Frame wallFrame = scene.getSprite(key).frames.get(scene.getSprite(key).frameIndex);
			PointF wallPosition = scene.getSprite(key).position;

			Rect wallBounds = new Rect(wallFrame.bounds);
			int w = wallBounds.width();
			int h = wallBounds.height();
			wallBounds.left = (int) (wallBounds.left + wallPosition.x);
			wallBounds.top = (int) (wallBounds.top + wallPosition.y);
			wallBounds.right = wallBounds.left + w;
			wallBounds.bottom = wallBounds.top + h;

			Rect bounds = frame.bounds;

			boolean hit = wallBounds.intersects(
				(int) (bounds.left + position.x),
				(int) (bounds.top + position.y),
				(int) (bounds.right + position.x),
				(int) (bounds.bottom + position.y));

			if (!hit) continue;
			collidingWallKey = key;

			if (vertical)
			{
				Rect probe = new Rect();
				probe.left = (int) (bounds.left + position.x);
				probe.top = (int) (bounds.top + position.y);
				probe.right = probe.left + bounds.width();
				probe.bottom = probe.top + bounds.height() / 2;
				hit = wallBounds.intersects(probe.left, probe.top, probe.right, probe.bottom);
				if (hit) verticalPush = 2.0f;
				else verticalPush = -0.5f;
				horizontalPush = 0.0f;
			}
			else
			{
				Rect probe = new Rect();
				probe.left = (int) (bounds.left + position.x);
				probe.top = (int) (bounds.top + position.y);
				probe.right = probe.left + bounds.width() / 2;
				probe.bottom = probe.top + bounds.height();
				hit = wallBounds.intersects(probe.left, probe.top, probe.right, probe.bottom);
				if (hit) horizontalPush = 1.0f;
				else horizontalPush = -1.0f;
				verticalPush = 0.0f;
			}
			return true;
		}
		return false;
	}

	/**
	 * Controls the push-out loops: true while the player overlaps the sprite under key or sits
	 * past a tile edge with no portal, false when the scene has no such sprite. Crossing an edge
	 * that has a portal hands the avatar over and ends the loop, and these branches also reset the
	 * push fields.
	 */
	private boolean overlapsTile(Scene tile, String key)
	{
		if (scene.getSprite(key) == null) return false;

		Frame wallFrame = scene.getSprite(key).frames.get(scene.getSprite(key).frameIndex);
		Frame playerFrame = sprite.frames.get(sprite.frameIndex);
		PointF wallPosition = scene.getSprite(key).position;
		PointF playerPosition = sprite.position;

		Rect wallBounds = new Rect(wallFrame.bounds);
		int w = wallBounds.width();
		int h = wallBounds.height();
		wallBounds.left = (int) (wallBounds.left + wallPosition.x);
		wallBounds.top = (int) (wallBounds.top + wallPosition.y);
		wallBounds.right = wallBounds.left + w;
		wallBounds.bottom = wallBounds.top + h;

		Rect bounds = playerFrame.bounds;

		boolean hit = wallBounds.intersects(
			(int) (bounds.left + playerPosition.x),
			(int) (bounds.top + playerPosition.y),
			(int) (bounds.right + playerPosition.x),
			(int) (bounds.bottom + playerPosition.y));

		if (hit) return true;

		if (playerPosition.x < tile.pixelX)
		{
			if (!canShiftLeft())
			{
				horizontalPush = 1.0f;
				return true;
			}
			if (playerPosition.x + bounds.width() - 1.0f < tile.pixelX)
			{
				shiftLeftTile();
				return false;
			}
		}

		if (playerPosition.x + bounds.width() > tile.pixelX + data.tileWidth)
		{
			if (!canShiftRight())
			{
				horizontalPush = -1.0f;
				return true;
			}
			if (playerPosition.x + bounds.width() + bounds.width() - 1.0f > tile.pixelX + data.tileWidth)
			{
				shiftRightTile();
				return false;
			}
		}

		if (playerPosition.y < tile.pixelY)
		{
			if (!canShiftUp())
			{
				verticalPush = 1.0f;
				return true;
			}
			if (playerPosition.y + bounds.height() - 1.0f < tile.pixelY)
			{
				shiftUpTile();
				return false;
			}
		}

		if (playerPosition.y + bounds.height() - maxFallSpeed > tile.pixelY + data.tileHeight)
		{
			if (!canShiftDown())
			{
				relocateToLastTile();
				return false;
			}
			shiftDownTile();
			return false;
		}
		return false;
	}

	// Moves the avatar from the occupied tile to the last flagged tile and places the player there.
	private void relocateToLastTile()
	{
		// Both scans keep the last match, so when several tiles qualify, the one latest in row
		// order wins.
		Scene lastOccupied = null;
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene s = data.rows.get(row).scenes.get(col);
				if (s.avatar != null) lastOccupied = s;
			}
		}

		Scene targetTile = null;
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene s = data.rows.get(row).scenes.get(col);
				if (s.hasAvatar) targetTile = s;
			}
		}

		// Needs at least one occupied tile and one with hasAvatar set; with none, this line throws
		// NullPointerException.
		targetTile.avatar = lastOccupied.avatar;
		if (targetTile != lastOccupied) lastOccupied.avatar = null;
		sprite.position.x = targetTile.pixelX + targetTile.avatar.x;
		sprite.position.y = targetTile.pixelY + targetTile.avatar.y;
		facingRight = false;
		// Set one pixel above the new y, so the next update sees y grow and shows a falling pose.
		previousY = sprite.position.y - 1.0f;
	}

	/**
	 * True when the occupied tile has a right-side portal whose id matches a left-side portal of
	 * the next tile in its row; a tile in the last column is never scanned, so there the answer is
	 * false.
	 */
	private boolean canShiftRight()
	{
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size() - 1; col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				for (int i = 0; i < tile.portals.size(); i++)
				{
					if (!tile.portals.get(i).side.equals("right")) continue;
					Scene next = data.rows.get(row).scenes.get(col + 1);
					for (int j = 0; j < next.portals.size(); j++)
					{
						if (!next.portals.get(j).side.equals("left")) continue;
						if (tile.portals.get(i).id == next.portals.get(j).id) return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of canShiftRight toward the previous column; column 0 is never scanned, so it never
	 * links left.
	 */
	private boolean canShiftLeft()
	{
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 1; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				for (int i = 0; i < tile.portals.size(); i++)
				{
					if (!tile.portals.get(i).side.equals("left")) continue;
					Scene next = data.rows.get(row).scenes.get(col - 1);
					for (int j = 0; j < next.portals.size(); j++)
					{
						if (!next.portals.get(j).side.equals("right")) continue;
						if (tile.portals.get(i).id == next.portals.get(j).id) return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pairs a bottom portal with the top portal in the same column of the next row; the last row
	 * never links down.
	 */
	private boolean canShiftDown()
	{
		for (int row = 0; row < data.rows.size() - 1; row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				for (int i = 0; i < tile.portals.size(); i++)
				{
					if (!tile.portals.get(i).side.equals("bottom")) continue;
					Scene next = data.rows.get(row + 1).scenes.get(col);
					for (int j = 0; j < next.portals.size(); j++)
					{
						if (!next.portals.get(j).side.equals("top")) continue;
						if (tile.portals.get(i).id == next.portals.get(j).id) return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pairs a top portal with the bottom portal in the same column one row up; row 0 never links
	 * up.
	 */
	private boolean canShiftUp()
	{
		for (int row = 1; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				for (int i = 0; i < tile.portals.size(); i++)
				{
					if (!tile.portals.get(i).side.equals("top")) continue;
					Scene next = data.rows.get(row - 1).scenes.get(col);
					for (int j = 0; j < next.portals.size(); j++)
					{
						if (!next.portals.get(j).side.equals("bottom")) continue;
						if (tile.portals.get(i).id == next.portals.get(j).id) return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Hands the first occupied tile's avatar to its right neighbour and clears the old tile; both
	 * callers check canShiftRight first, and an avatar in the last column is not moved.
	 */
	private void shiftRightTile()
	{
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size() - 1; col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				Scene next = data.rows.get(row).scenes.get(col + 1);
				next.avatar = tile.avatar;
				if (next != tile) tile.avatar = null;
				return;
			}
		}
	}

	/**
	 * The same hand-over one row down; the last row is never a source.
	 */
	private void shiftDownTile()
	{
		for (int row = 0; row < data.rows.size() - 1; row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				Scene next = data.rows.get(row + 1).scenes.get(col);
				next.avatar = tile.avatar;
				if (next != tile) tile.avatar = null;
				return;
			}
		}
	}

	/**
	 * The same hand-over one row up; row 0 is never a source.
	 */
	private void shiftUpTile()
	{
		for (int row = 1; row < data.rows.size(); row++)
		{
			for (int col = 0; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				Scene next = data.rows.get(row - 1).scenes.get(col);
				next.avatar = tile.avatar;
				if (next != tile) tile.avatar = null;
				landedPending = true;
				return;
			}
		}
	}

	/**
	 * The same hand-over one column left; column 0 is never a source.
	 */
	private void shiftLeftTile()
	{
		for (int row = 0; row < data.rows.size(); row++)
		{
			for (int col = 1; col < data.rows.get(row).scenes.size(); col++)
			{
				Scene tile = data.rows.get(row).scenes.get(col);
				if (tile.avatar == null) continue;
				Scene next = data.rows.get(row).scenes.get(col - 1);
				next.avatar = tile.avatar;
				if (next != tile) tile.avatar = null;
				return;
			}
		}
	}
}
