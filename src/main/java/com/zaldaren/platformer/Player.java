package com.zaldaren.platformer;

import android.graphics.PointF;
import android.graphics.Rect;

import com.zaldaren.level.Level;
import com.zaldaren.level.LevelData;
import com.zaldaren.level.Portal;
import com.zaldaren.level.Scene;
import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.scene.PuzzleScene;
import com.zaldaren.scene.SceneBase;

import java.util.ArrayList;

public final class Player extends Actor
{
	Level level = null; 					/* active level */
	LevelData grid = null; 					/* current grid */
	Sprite sprite = null; 					/* active sprite */
	PuzzleScene view = null; 				/* puzzle scene */
	
	double velocityX = 0, velocityY = 0; 	/* movement speed */
	double prevVelocityY = 0, prevVelocityX = 0; /* previous velocity */
	double prevX = 0, prevY = 0; 			/* previous location */
	/**
	 * For example, a screen height of 640 gives 10 pixels per frame. Gravity on that screen is 2.
	 */
	double maxFallSpeed = Screen.height/320f * 5.0; /* max fall speed */
	double maxRunSpeed = Screen.height/320f * 5.0; /* max run speed */
	double gravitySpeed = 1 * (Screen.height/320f); /* gravity acceleration */
	
	String collidingWallId = ""; 			/* colliding wall */
	float verticalPush = 0; 				/* vertical offset */
	float horizontalPush = 0; 				/* horizontal offset */

	int currentFrame = 5; 					/* current animation frame */
	int animationInterval = 2; 				/* animation frame interval */
	int animationInc = 0;					/* frame increment counter */
	boolean facingRight = true;				/* facing to right? */
	boolean landed = false;					/* moved up into another scene */
	
	/* scroll camera to the player */
	private void adjustCamera()
	{
		/* update camera position */
		view.offsetX = (int)(-(sprite.position.x - Screen.width/view.zoom/2.0 + sprite.bitmaps.get(sprite.frameIndex).getWidth()/2)); 
		view.offsetY = (int)(-(sprite.position.y - Screen.height/view.zoom/2.0 + sprite.bitmaps.get(sprite.frameIndex).getHeight()/2)); 

		// The camera never scrolls past the top-left of the grid.
		if (view.offsetX > 0) view.offsetX = 0; 
		if (view.offsetY > 0) view.offsetY = 0; 
		
		// Full grid size in screen pixels, with spacing on both outer sides. For example, 3
		// columns, spacing 4 and tiles 100 wide at zoom 1 give 316.
		int limitX = (int)((float)((grid.columnCount + 1) * grid.tileSpacing + grid.columnCount * grid.tileWidth) * view.zoom); 
		int limitY = (int)((float)((grid.rowCount + 1) * grid.tileSpacing + grid.rowCount * grid.tileHeight) * view.zoom); 
		
		if (view.offsetX < -limitX + Screen.width) view.offsetX = -limitX + Screen.width; 
		if (view.offsetY < -limitY + Screen.height) view.offsetY = -limitY + Screen.height; 
	} 

	/* resolve hit reaction */
	private void resolveHit(Scene scene)
	{ 
		/* reverse direction */
		if (velocityY < 0) velocityY = 1; 
		else velocityY = 0; 
		
		/* adjust position */
		if (verticalPush != 0) 
		{
			// Steps the player by verticalPush until it no longer overlaps the wall or furniture
			// sprite saved in collidingWallId. The body runs at least once. overlapsTile also
			// returns true when the player is past a scene edge with no matching portal, so that
			// case keeps pushing too.
			do
			{
				sprite.position.y += verticalPush; 
			}
			while (overlapsTile(scene, collidingWallId)); 
		}
	} 

	/* check if player collides with wall */
	private boolean collidesWithWall(Scene scene, int rowNo, int colNo, boolean vertical)
	{
		/* player frame */
		Frame frameA = sprite.frames.get(sprite.frameIndex); 
		PointF positionA = sprite.position; 
		Rect rectA = frameA.bounds; 
		
		/* scan all walls */
		for (int wallNo = 0; wallNo < scene.polygons.size(); wallNo++)
		{
			// Sprite ids join prefix, index, row and column with no separator. They must match the
			// names the sprites were registered under in view.
			String wall = "wall" + wallNo + rowNo + colNo; 
			/* other frame */
			Frame frameB = view.getSprite(wall).frames.get(view.getSprite(wall).frameIndex); 
			PointF positionB = view.getSprite(wall).position; 
			Rect rectB = new Rect(frameB.bounds); 
			
			/* absolute coordinates */
			int width = rectB.width();
			// Width and height are read before left and top are shifted, so the rectangle keeps
			// its size once it is in absolute coordinates.
			int height = rectB.height();
			rectB.left = (int)(rectB.left + positionB.x); 
			rectB.top = (int)(rectB.top + positionB.y); 
			rectB.right = rectB.left + width; 
			rectB.bottom = rectB.top + height; 
			
			/* check intersection */
			if (rectB.intersects(
					(int)(rectA.left+positionA.x), 
					(int)(rectA.top+positionA.y), 
					(int)(rectA.right+positionA.x), 
					(int)(rectA.bottom+positionA.y)))
			{
				// Returns on the first wall hit, so furniture is checked only when no wall touches
				// the player.
				collidingWallId = wall; 
				
				/* correct position at vertical axis */
				if (vertical)
				{
					Rect rectC = new Rect(); 
					rectC.left = (int)(rectA.left+positionA.x); 
					rectC.top = (int)(rectA.top+positionA.y); 
					rectC.right = rectC.left + rectA.width(); 
					// This tests only the top half of the player. A hit there is a head bump and
					// pushes down by 2. Otherwise the wall is underfoot and the player is lifted
					// by 0.5.
					rectC.bottom = rectC.top + rectA.height()/2;
					
					if (rectB.intersects(rectC.left, rectC.top, rectC.right, rectC.bottom)) 
					{
						verticalPush = 2F; 
					}
					else verticalPush = -0.5F; 
					
					/* reset horizontal push vector */
					horizontalPush = 0; 
				}
				else /* ...or horizontal axis */
				{
					Rect rectD = new Rect(); 
					rectD.left = (int)(rectA.left+positionA.x); 
					rectD.top = (int)(rectA.top+positionA.y); 
					// This tests only the left half. A hit there pushes right, otherwise the push
					// is to the left.
					rectD.right = rectD.left + rectA.width()/2; 
					rectD.bottom = rectD.top + rectA.height();
					
					if (rectB.intersects(rectD.left, rectD.top, rectD.right, rectD.bottom)) 
					{
						horizontalPush = 1; 
					}
					else horizontalPush = -1; 
					
					/* reset vertical push vector */
					verticalPush = 0; 
				}
				/* collision detected */
				return true; 
			} 
		}
		/* check collisions with furniture */
		if (collidesWithTiles(scene.furniture, rowNo, colNo, "fur", vertical))
		{
			return true; 
		}
		else
		{
			/* save marker */
			GameState.markerX = (int)(positionA.x + rectA.width()); 
			GameState.markerY = scene.pixelX + grid.tileWidth; 
			
			if (!vertical) 
			{
				/* player is moving right to another scene */
				if (positionA.x + rectA.width() > scene.pixelX + grid.tileWidth)
				{
					if (!canShiftRight())
					{ 
						/* no connected portal: push back */
						horizontalPush = -1; 
						return true; 
					}
					
					// Example: x 90, width 20, right edge 100. 110 passes the edge, and margin 129
					// also passes it, so the avatar moves to the next scene.
					float margin = positionA.x + rectA.width() + rectA.width() - 1; 
					
					/* player has crossed the border: move avatar to the next scene */
					if (margin > scene.pixelX + grid.tileWidth)
					{ 
						shiftRightTile(); 
						
						return false; 
					} 
				}
				
				if (positionA.x < scene.pixelX) 
				{
					if (!canShiftLeft()) 
					{
						horizontalPush = 1; 
						
						return true; 
					}
					else if (positionA.x + rectA.width() - 1 < scene.pixelX) 
					{ 
						// The move happens only once the whole sprite is left of the scene, as x +
						// width - 1 < pixelX. Until then the crossing is allowed and no collision
						// is reported.
						shiftLeftTile(); 
					} 
					return false; 
				}
			}
			else
			{	
				/* player is moving up to another scene */
				if (positionA.y < scene.pixelY)
				{
					if (!canShiftUp()) 
					{
						verticalPush = 1; 
						return true; 
					}
					
					// As with the left edge, the avatar moves up only when the bottom row of the
					// sprite is above pixelY.
					float margin = positionA.y + rectA.height() - 1; 
					
					/* player has crossed the border: move avatar to the next scene */
					if (margin < scene.pixelY)
					{
						shiftUpTile(); 
						
						return false; 
					} 
				}
				
				// One maxFallSpeed step of overlap below the scene is tolerated before the player
				// counts as leaving through the bottom.
				if (positionA.y + rectA.height() - maxFallSpeed > scene.pixelY + grid.tileHeight) 
				{
					if (!canShiftDown()) 
					{
						// With no bottom portal, the player is respawned in a flagged scene
						// instead of being blocked.
						relocateToLastTile(); 
						
						return false; 
					}
					else shiftDownTile(); 
					
					return false; 
				}
			}
		}
		return false; 
	}
	
	/* check if player overlaps wall */
	private boolean overlapsTile(Scene scene, String tile)
	{
		// A missing sprite counts as no overlap, which ends the push loops.
		if (view.getSprite(tile) == null) return false; 
		
		/* other frame */
		Frame frameB = view.getSprite(tile).frames.get(view.getSprite(tile).frameIndex); 
		Frame frameA = sprite.frames.get(sprite.frameIndex); 
		PointF positionB = view.getSprite(tile).position; 
		PointF positionA = sprite.position; 
		Rect rectB = new Rect(frameB.bounds); 
		
		/* absolute coordinates */
		int width = rectB.width();
		int height = rectB.height();
		rectB.left = (int)(rectB.left + positionB.x); 
		rectB.top = (int)(rectB.top + positionB.y); 
		rectB.right = rectB.left + width; 
		rectB.bottom = rectB.top + height; 
		
		/* player frame */
		Rect rectA = frameA.bounds; 
		
		/* check intersection */
		if (rectB.intersects(
				(int)(rectA.left+positionA.x), 
				(int)(rectA.top+positionA.y), 
				(int)(rectA.right+positionA.x), 
				(int)(rectA.bottom+positionA.y)))
		{
			/* collision detected */
			return true; 
		}
		
		/* player is moving left to another scene */
		if (positionA.x < scene.pixelX) 
		{
			if (!canShiftLeft()) 
			{ 
				horizontalPush = 1; 
				
				return true; 
			}
			if (positionA.x + rectA.width() - 1 < scene.pixelX) 
			{
				shiftLeftTile(); 
				
				return false; 
			}
		}
		
		/* player is moving right to another scene */
		if (positionA.x + rectA.width() > scene.pixelX + grid.tileWidth) 
		{
			if (!canShiftRight()) 
			{
				horizontalPush = -1; 
				
				return true; 
			}
			
			float margin = positionA.x + rectA.width() + rectA.width() - 1; 
			
			/* player has crossed the border: move avatar to the next scene */
			if (margin > scene.pixelX + grid.tileWidth)
			{ 
				shiftRightTile(); 
				
				return false; 
			} 
		}
		
		/* player is moving up to another scene */
		if (positionA.y < scene.pixelY)
		{
			if (!canShiftUp())
			{ 
				verticalPush = 1; 
				
				return true; 
			}
			if (positionA.y + rectA.height() - 1 < scene.pixelY) 
			{
				shiftUpTile(); 
				
				return false; 
			}
		}
		
		/* player is moving down to another scene */
		if (positionA.y + rectA.height() - maxFallSpeed > scene.pixelY + grid.tileHeight) 
		{
			if (!canShiftDown()) 
			{
				relocateToLastTile(); 
				
				return false; 
			}
			else shiftDownTile(); 
			
			return false; 
		}
		return false; 
	} 
	
	/* check for wall collisions */
	private boolean collidesWithTiles(ArrayList<?> array, int rowNo, int colNo, String type, boolean vertical)
	{
		/* player frame */
		Frame frameA = sprite.frames.get(sprite.frameIndex); 
		PointF positionA = sprite.position; 
		
		for (int tileNo = 0; tileNo < array.size(); tileNo++)
		{
			String tile = type + tileNo + rowNo + colNo; 
			// Inside this loop, sprite names the tile, not the player. The player frame was read
			// before the loop.
			Sprite sprite = view.getSprite(tile); 
			
			// Disabled tiles never collide.
			if (sprite.enabled == false)
			{
				continue; 
			}
			/* other frame */
			Frame frameB = view.getSprite(tile).frames.get(view.getSprite(tile).frameIndex); 
			PointF positionB = view.getSprite(tile).position; 
			Rect rectB = new Rect(frameB.bounds); 
			
			/* absolute coordinates */
			int width = rectB.width();
			int height = rectB.height();
			rectB.left = (int)(rectB.left + positionB.x); 
			rectB.top = (int)(rectB.top + positionB.y); 
			rectB.right = rectB.left + width; 
			rectB.bottom = rectB.top + height; 
			
			Rect rectA = frameA.bounds; 
			
			if (rectB.intersects(
					(int)(rectA.left+positionA.x), 
					(int)(rectA.top+positionA.y), 
					(int)(rectA.right+positionA.x), 
					(int)(rectA.bottom+positionA.y)))
			{
				/* save collison array name */
				collidingWallId = tile; 
				
				/* correct position at vertical axis */
				if (vertical)
				{
					Rect rectC = new Rect(); 
					rectC.left = (int)(rectA.left+positionA.x); 
					rectC.top = (int)(rectA.top+positionA.y); 
					rectC.right = rectC.left + rectA.width(); 
					rectC.bottom = rectC.top + rectA.height()/2;

					if (rectB.intersects(rectC.left, rectC.top, rectC.right, rectC.bottom)) 
					{
						verticalPush = 2F; 
					}
					else verticalPush = -0.5F; 
					
					/* reset horizontal push vector */
					horizontalPush = 0; 
				}
				else /* ...or horizontal axis */
				{
					Rect rectD = new Rect(); 
					rectD.left = (int)(rectA.left+positionA.x); 
					rectD.top = (int)(rectA.top+positionA.y); 
					rectD.right = rectD.left + rectA.width()/2; 
					rectD.bottom = rectD.top + rectA.height();
					
					if (rectB.intersects(rectD.left, rectD.top, rectD.right, rectD.bottom)) 
					{
						horizontalPush = 1; 
					}
					else horizontalPush = -1; 
					
					/* reset vertical push vector */
					verticalPush = 0; 
				}
				/* collision detected */
				return true; 
			}
		}
		return false; 
	} 
	
	/* relocate player to the last scene flagged with hasAvatar */
	private void relocateToLastTile()
	{
		// Both scans keep the last match in row-major order. At least one scene must hold an
		// avatar and one must have hasAvatar set.
		Scene lastOccupied = null; 
		
		/* find last scene with avatar */
		for (int i = 0; i < grid.rows.size(); i++)
		{
			for (int j = 0; j < grid.rows.get(i).scenes.size(); j++)
			{
				Scene scene = grid.rows.get(i).scenes.get(j); 
				if (scene.avatar != null)
				{
					lastOccupied = scene; 
				}
			}
		}
		Scene targetScene = null; 
		
		/* find last scene flagged with hasAvatar */
		for (int i = 0; i < grid.rows.size(); i++)
		{
			for (int j = 0; j < grid.rows.get(i).scenes.size(); j++)
			{
				Scene scene = grid.rows.get(i).scenes.get(j); 
				if (scene.hasAvatar)
				{
					targetScene = scene; 
				}
			}
		}
		// The avatar object moves to the target scene. The old scene is cleared only when it is a
		// different scene.
		targetScene.avatar = lastOccupied.avatar; 
		
		/* remove avatar */
		if (targetScene != lastOccupied) 
			lastOccupied.avatar = null; 
		
		/* set new location */
		sprite.position.x = targetScene.pixelX + targetScene.avatar.x; 
		sprite.position.y = targetScene.pixelY + targetScene.avatar.y; 
		
		facingRight = false; 
		// Setting prevY one pixel above makes the next update treat the player as moving down.
		prevY = sprite.position.y - 1; 
	} 
	
	/* check if can move character right */
	private boolean canShiftRight()
	{
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
		{
			// The last column is skipped so that colNo + 1 always exists. The same bounds logic
			// applies to the other three directions.
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size() - 1; colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null) 
				{
					for (int portalNo_1 = 0; portalNo_1 < scene.portals.size(); portalNo_1++) 
					{
						Portal portal = scene.portals.get(portalNo_1); 
						if (portal.side.equals("right")) 
						{
							Scene nextScene = grid.rows.get(rowNo).scenes.get(colNo+1); 

							for (int portalNo_2 = 0; portalNo_2 < nextScene.portals.size(); portalNo_2++) 
							{
								Portal nextScenePortal = nextScene.portals.get(portalNo_2); 
								// A crossing needs a portal on the facing side of the neighbour
								// with an equal id. It returns true if any scene holding an avatar
								// has one.
								if (nextScenePortal.side.equals("left") && portal.id == nextScenePortal.id) 
								{
									return true; 
								}
							} 		
						}
					}
				} 
			}
		}
		return false; 
	} 

	/* check if can move character left */
	private boolean canShiftLeft()
	{
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
		{
			for (int colNo = 1; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null) 
				{
					for (int portalNo_1 = 0; portalNo_1 < scene.portals.size(); portalNo_1++) 
					{
						Portal portal = scene.portals.get(portalNo_1); 
						if (portal.side.equals("left")) 
						{
							Scene nextScene = grid.rows.get(rowNo).scenes.get(colNo - 1); 

							for (int portalNo_2 = 0; portalNo_2 < nextScene.portals.size(); portalNo_2++) 
							{
								Portal nextScenePortal = nextScene.portals.get(portalNo_2); 
								if (nextScenePortal.side.equals("right") && portal.id == nextScenePortal.id) 
								{
									return true; 
								}
							} 		
						}
					}
				} 
			}
		}
		return false; 
	} 
	
	/* check if can move character down */
	private boolean canShiftDown()
	{
		for (int rowNo = 0; rowNo < grid.rows.size() - 1; rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null)
				{
					for (int portalNo_1 = 0; portalNo_1 < scene.portals.size(); portalNo_1++) 
					{
						Portal portal = scene.portals.get(portalNo_1); 
						if (portal.side.equals("bottom")) 
						{
							Scene nextScene = grid.rows.get(rowNo + 1).scenes.get(colNo); 

							for (int portalNo_2 = 0; portalNo_2 < nextScene.portals.size(); portalNo_2++) 
							{
								Portal nextScenePortal = nextScene.portals.get(portalNo_2); 
								if (nextScenePortal.side.equals("top") && portal.id == nextScenePortal.id) 
								{
									return true; 
								}
							} 		
						}
					}
				} 
			}
		}
		return false; 
	} 
	
	/* check if can move character up */
	private boolean canShiftUp()
	{
		for (int rowNo = 1; rowNo < grid.rows.size(); rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null)
				{
					for (int i = 0; i < scene.portals.size(); i++) 
					{
						Portal portal = scene.portals.get(i); 
						if (portal.side.equals("top")) 
						{
							Scene nextScene = grid.rows.get(rowNo - 1).scenes.get(colNo); 

							for (int j = 0; j < nextScene.portals.size(); j++) 
							{
								Portal nextScenePortal = nextScene.portals.get(j); 
								if (nextScenePortal.side.equals("bottom") && portal.id == nextScenePortal.id) 
								{
									return true; 
								}
							} 		
						}
					}
				} 
			}
		}
		return false; 
	} 
	
	/* move avatar to the scene on the right */
	private void shiftRightTile() 
	{
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++) 
		{
			// Moves only the first avatar found in row-major order. An avatar in the last column
			// is left where it is.
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size() - 1; colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 
				
				if (scene.avatar != null)
				{
					Scene nextScene = grid.rows.get(rowNo).scenes.get(colNo + 1); 
					nextScene.avatar = scene.avatar; 
					
					if (nextScene != scene) scene.avatar = null; 
					
					return; 
				}
			}
		} 
	}
	
	/* move avatar to the scene below */
	private void shiftDownTile() 
	{
		for (int rowNo = 0; rowNo < grid.rows.size() - 1; rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 
				
				if (scene.avatar != null)
				{
					Scene nextScene = grid.rows.get(rowNo + 1).scenes.get(colNo); 
					nextScene.avatar = scene.avatar; 
					
					if (nextScene != scene) scene.avatar = null; 
					
					return; 
				}
			}
		} 
	}
	
	/* move avatar to the scene above */
	private void shiftUpTile() 
	{
		for (int rowNo = 1; rowNo < grid.rows.size(); rowNo++) 
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null)
				{
					/* move avatar to next grid */
					Scene nextScene = grid.rows.get(rowNo - 1).scenes.get(colNo); 
					nextScene.avatar = scene.avatar; 
					
					if (nextScene != scene) scene.avatar = null; 
					
					// Tells update to run the vertical collision pass again, now against the scene
					// the avatar has just entered.
					landed = true; 
					return; 
				}
			}
		} 
	}
	
	/* move avatar to the scene on the left */
	private void shiftLeftTile()
	{
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++) 
		{
			for (int colNo = 1; colNo < grid.rows.get(rowNo).scenes.size(); colNo++) 
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				if (scene.avatar != null)
				{
					/* move avatar to next grid */
					Scene nextScene = grid.rows.get(rowNo).scenes.get(colNo - 1); 
					nextScene.avatar = scene.avatar; 
					
					if (nextScene != scene) scene.avatar = null; 
					 
					return; 
				}
			}
		} 
	} 
	
	/* update player position every frame */
	@Override
	public void update(long gameTime) 
	{
		int heightA, heightB;
		
		/* game mechanics is paused */
		if (GameState.paused || GameState.zoomedOut) return;
		
		/* inactive in platformer mode */
		if (!GameState.active) 
		{
			sprite.frameIndex = 0; 
			adjustCamera();
			
			/* reset acceleration vector */
			velocityX = 0; 
			velocityY = 0; 
			
			return; 
		}
		
		/* apply jump velocity */
		if (GameState.jumpRequested)
		{
			GameState.jumpRequested = false; 
			
			Sound.play("jump"); 
			// A jump starts only when vertical speed is under 0.5, meaning the player is resting
			// or stopped. The request is used up and the sound plays even when the jump is
			// refused. For example, level.jump 80 gives an upward kick of 5.
			if (Math.abs(velocityY) < 0.5) velocityY -= (double)(level.jump/16f); 
		}
		heightA = sprite.bitmaps.get(sprite.frameIndex).getHeight(); 
		
		/* moving down? */
		if ((int)(sprite.position.y) > (int)(prevY))
		{
			/* animate player */
			if (velocityX < 0) 
			{
				// Index 0 is idle, 1 and 3 are the falling frames, and 2 and 4 are the rising
				// frames. facingRight is set true for negative velocityX, and it picks frames 1
				// and 2 when idle.
				sprite.frameIndex = 1; 
				facingRight = true; 
			}
			else if (velocityX > 0) 
			{
				facingRight = false; 
				sprite.frameIndex = 3; 
			}
			else
			{
				/* idle state */
				if (facingRight) sprite.frameIndex = 1; 
				else sprite.frameIndex = 3; 
			}
		}
		else if ((int)(sprite.position.y) < (int)(prevY))
		{
			/* animate player */
			if (velocityX < 0) 
			{
				sprite.frameIndex = 2; 
				facingRight = true; 
			}
			else if (velocityX > 0) 
			{
				facingRight = false; 
				sprite.frameIndex = 4; 
			}
			else
			{
				/* idle state */
				if (facingRight) sprite.frameIndex = 2; 
				else sprite.frameIndex = 4; 
			}
		}
		else /* update animation frames */
		{
			int frameLimit = 0; 
			
			animationInc++; 
			
			if (velocityX < -1) /* animation delay */
			{
				if (animationInc >= animationInterval) 
				{
					animationInc = 0; 
					
					/* switch to next frame */
					currentFrame++; 
					// Bitmaps from index 5 on hold run frames, split into two equal halves, one
					// for each direction. For example, 13 bitmaps give frameLimit 4: negative
					// velocity uses 5 to 8, positive velocity uses 9 to 12.
					frameLimit = (sprite.bitmaps.size() - 5) / 2; 
					
					if (currentFrame >= 5 + (frameLimit)) currentFrame = 5; 
				}
				sprite.frameIndex = currentFrame; 
			}
			else if (velocityX > 1) /* animation delay */
			{
				frameLimit = (sprite.bitmaps.size() - 5) / 2; 
				
				if (animationInc >= animationInterval) 
				{
					animationInc = 0; 
					
					/* switch to next frame */
					currentFrame++; 

					if (currentFrame >= 5 + (frameLimit)) currentFrame = 5; 
				}
				// currentFrame always stays between 5 and 4 + frameLimit, so adding frameLimit
				// selects the second half.
				sprite.frameIndex = frameLimit + currentFrame; 
			}
			else 
			{
				sprite.frameIndex = 0; 
			}
		}
		// heightA is taken before the frame changes and heightB after it. The position is then
		// shifted by the difference so the bottom edge stays put. For example, going from a
		// 40-pixel to a 48-pixel bitmap moves the sprite up 8.
		heightB = sprite.bitmaps.get(sprite.frameIndex).getHeight(); 
		
		/* preserve bottom alignment */
		sprite.position.y -= (heightB - heightA); 
		
		/* move player horizontally */
		if (GameState.moving) 
		{
			/* backup coordinates */
			prevX = sprite.position.x; 
			prevVelocityX = velocityX; 

			/* get tilt value */
			double horizontal = 0; 

			/* get tilt data */
			if (GameState.tiltControl) horizontal = GameState.tilt; 
			/* override tilt input */
			if (view.movingLeft) horizontal = -maxRunSpeed; 
			// On-screen buttons override tilt, and right wins if both are held.
			if (view.movingRight) horizontal = maxRunSpeed; 

			/* update velocity vector */
			if (horizontal > 1.5 || horizontal < -1.5) 
			{
				// Input within 1.5 either way is treated as neutral. For example, screen width 960
				// and input 5 add 2.5 per frame.
				velocityX += horizontal * Screen.width/480f / 4; 
			}
			else
			{
				/* reset vector if tilted back to neutral */
				if (velocityX > 0) 
				{
					// Slows by 5 * width / 480 per frame and clamps at zero so it never overshoots
					// into the other direction.
					velocityX -= 5.0 * Screen.width/480.0; 
					
					if (velocityX < 0) velocityX = 0; 
				}
				else
				{
					velocityX += 5.0 * Screen.width/480.0; 
					
					if (velocityX > 0) velocityX = 0; 
				}
			}
			
			/* limit acceleration range */
			if (velocityX > maxRunSpeed) velocityX = maxRunSpeed; 
			if (velocityX < -maxRunSpeed) velocityX = -maxRunSpeed; 
			
			/* apply velocity vector */
			if (Math.abs(velocityX) >= 1)
			{
				// Speeds under 1 leave x unchanged, and the new x is truncated to whole pixels.
				sprite.position.x = (int)(prevX + velocityX); 
			}
		} 

		/* horizontal collisions with walls */
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++)
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				/* grid has no avatar */
				if (scene.avatar == null) continue; 
				
				// break leaves only the column loop, so later rows are still checked.
				if (collidesWithWall(scene, rowNo, colNo, false)) 
				{
					/* reverse direction */
					velocityX = 0; 
					
					/* adjust position */
					if (horizontalPush != 0) 
					{
						do
						{
							sprite.position.x += horizontalPush; 
						}
						while (overlapsTile(scene, collidingWallId)); 
						// Snaps x back to whole pixels after the fractional pushes.
						sprite.position.x = (int)(sprite.position.x); 
					}
					
					break; 
				}
			}
		} 

		/* move player vertically */
		if (GameState.moving) 
		{
			/* backup coordinates */
			prevY = sprite.position.y; 
			prevVelocityY = velocityY; 
			// Gravity adds gravitySpeed every frame. When a rising jump slows into the band of
			// -0.5 to 0.5, velocityY is forced to 0.5, which fails the jump test of less than 0.5,
			// so no jump starts at the apex. The fall cap is applied after the position moves, so
			// it limits the next frame, not this one.
			velocityY += gravitySpeed; 
			
			/* remember jump */
			if (Math.abs(velocityY) < 0.5 && prevVelocityY < 0) velocityY = 0.5; 

			/* apply velocity vector */
			sprite.position.y = (float)(prevY + velocityY); 
			
			/* limit acceleration range */
			if (velocityY > maxFallSpeed) velocityY = maxFallSpeed; 
		}
		
		/* vertical collisions with walls */
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++)
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				// grid has no avatar
				if (scene.avatar == null) continue; 
				
				if (collidesWithWall(scene, rowNo, colNo, true)) 
				{
					resolveHit(scene); 
					
					break; 
				}
			}
		}
		// Second vertical pass after an upward scene change, so the new scene's walls are resolved
		// in the same frame.
		if (landed)
		{
			for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
			{
				for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++)
				{
					Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

					// grid has no avatar
					if (scene.avatar == null) continue; 

					if (collidesWithWall(scene, rowNo, colNo, true)) 
					{ 
						resolveHit(scene); 
						
						break; 
					}
				}
			}
		} 
		landed = false; 
		
		// The camera is placed after all collision pushes so it follows the final position.
		adjustCamera(); 
		
		/* for each scene... */
		for (int rowNo = 0; rowNo < grid.rows.size(); rowNo++)
		{
			for (int colNo = 0; colNo < grid.rows.get(rowNo).scenes.size(); colNo++)
			{
				Scene scene = grid.rows.get(rowNo).scenes.get(colNo); 

				/* skip empty grid */
				if (scene.avatar == null) continue; 
				
				/* player frame */
				Frame frameA = sprite.frames.get(sprite.frameIndex); 
				PointF positionA = sprite.position; 
				Rect rectA = frameA.bounds; 
				
				/* enable direct touch scrolling by default */
				view.interactionEnabled = true; 
				
				/* test if player can move out of scene */
				if (// any out of scene check
					positionA.x < scene.pixelX ||
					(positionA.x + rectA.width() > scene.pixelX + grid.tileWidth) || 
					positionA.y < scene.pixelY ||
					(positionA.y + rectA.height() > scene.pixelY + grid.tileHeight))
				{
					// Touch scrolling is off while any part of the player is outside the scene
					// holding the avatar.
					view.interactionEnabled = false; 
				} 

				int margin = grid.tileSpacing,
					verticalDisplacement = grid.tileSpacing;
				
				// The clips are recomputed for each scene holding an avatar, so the last one wins.
				// Sizes come from bitmap 0 in sprite-local pixels.
				sprite.clipLeft = null; 
				sprite.clipRight = null; 
				sprite.clipTop = null; 
				sprite.clipBottom = null; 

				/* render out of scene part of the player */
				if (positionA.x < scene.pixelX)
				{
					/* check if distance between player and scene is large enough for marker */
					if (scene.pixelX - positionA.x > margin)
					{
						// Example: pixelX 200, x 180, spacing 4. The left rect ends at 15 and the
						// right rect starts at 20, so columns 15 to 19, the gap between tiles,
						// fall in neither rect.
						sprite.clipLeft = new Rect(0, (int)(0), 
																	(int)(scene.pixelX - positionA.x - margin - 1), 
																	sprite.bitmaps.get(0).getHeight()); 
						sprite.clipRight = new Rect((int)(scene.pixelX - positionA.x), (int)(0), 
																	sprite.bitmaps.get(0).getWidth(), 
																	sprite.bitmaps.get(0).getHeight()); 
					}
					/* render without marker */
					else sprite.clipRight = new Rect((int)(scene.pixelX - positionA.x), (int)(0), 
							sprite.bitmaps.get(0).getWidth(), 
							sprite.bitmaps.get(0).getHeight());  
				}
				else if (positionA.y < scene.pixelY)
				{
					/* check if distance between player and scene is large enough for marker */
					if (scene.pixelY - positionA.y > verticalDisplacement)
					{
						sprite.clipTop = new Rect(0, (int)(0), 
																sprite.bitmaps.get(0).getWidth(), 
																(int)(scene.pixelY - positionA.y - verticalDisplacement)); 
						// Same split vertically, with no extra -1 on the outer rect.
						sprite.clipBottom = new Rect(0, (int)(scene.pixelY - positionA.y), 
																	sprite.bitmaps.get(0).getWidth(), 
																	sprite.bitmaps.get(0).getHeight()); 
					}
					/* render without marker */
					else sprite.clipTop = new Rect((0), (int)(scene.pixelY - positionA.y), 
							sprite.bitmaps.get(0).getWidth(), 
							sprite.bitmaps.get(0).getHeight());  
				}
				
				/* ...otherwise render inside part only */
				else sprite.clipLeft = new Rect(0, 0, 
																sprite.bitmaps.get(0).getWidth(), 
																sprite.bitmaps.get(0).getHeight()); 
			}
		}
	}

	/* attach player to a scene */
	public void attach(SceneBase view, Level level, LevelData grid, Sprite avatar)
	{
		this.level = level; 
		this.grid = grid; 
		this.sprite = avatar; 
		// view must be a PuzzleScene, and this must run before update, which uses every field set
		// here.
		this.view = (PuzzleScene)view; 
	}
}
