/*
 * Runs one level built as a grid of cards. init loads the skin and level data, builds a sprite for
 * every wall polygon, furniture piece, collectable, lift, exit and card background, and attaches
 * action objects to them. Sprite keys join kind, item index, row and column. swapCardsOnDrag uses
 * those keys to rekey and slide a card's sprites into a neighbouring empty cell, then swaps the
 * two cards in the row lists and lays the grid out again. onTouch only records intent in flags
 * (held run arrows, jump requests, pending double taps) or starts a swap. update reads those flags
 * each tick, switches between the play view at zoom 1 and a centred overview of the whole grid,
 * and shows staged info popups, with GameState fields carrying control mode, sound, navigation and
 * level status.
 */
package com.zaldaren.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.zaldaren.game.action.ArrowAction;
import com.zaldaren.game.action.AvatarAction;
import com.zaldaren.game.action.ChoiceAction;
import com.zaldaren.game.action.FinishAction;
import com.zaldaren.game.action.HintAction;
import com.zaldaren.game.action.InfoAction;
import com.zaldaren.game.action.PulseAction;
import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.level.Collectable;
import com.zaldaren.level.Exit;
import com.zaldaren.level.Level;
import com.zaldaren.level.LevelData;
import com.zaldaren.level.LevelLoader;
import com.zaldaren.level.Lift;
import com.zaldaren.level.Polygon;
import com.zaldaren.level.Row;
import com.zaldaren.level.Scene;
import com.zaldaren.level.SkinLoader;
import com.zaldaren.level.SpriteState;
import com.zaldaren.officeRush.DrawableResolver;
import com.zaldaren.officeRush.R;

import java.util.ArrayList;

public final class LevelScene extends SceneBase {

	/**
	 * Grid of rows and cards loaded by LevelLoader in init; when loading returns null, init sets
	 * nothing else up.
	 */
	LevelData level = null;
	/**
	 * Skin from SkinLoader; the size of its frame list sets how many avatar bitmaps are loaded and
	 * the avatar sprite's frame count.
	 */
	Level theme = null;
	
	/**
	 * Raw screen coordinates of the latest ACTION_DOWN; the 20-pixel drag threshold and the drag's
	 * source card are both measured from here.
	 */
	int touchDownX = 0;
	int touchDownY = 0;
	/**
	 * Copied from the inherited offsets when the object is built; update writes them back to
	 * offsetX and offsetY once when restoreOffsetPending is set.
	 */
	int restoreOffsetX = offsetX;
	int restoreOffsetY = offsetY;
	
	/**
	 * Offsets saved when update switches to the grid overview and written back when it switches to
	 * play again, so play resumes at the same spot.
	 */
	int zoomBackOffsetX = 0;
	int zoomBackOffsetY = 0;
	/**
	 * update assigns this to zoom once when restoreScalePending is set.
	 */
	double zoomBackScale = 0;
	boolean restoreOffsetPending = false;
	boolean restoreScalePending = false;
	
	/**
	 * 0.5 on 480-pixel-wide screens and 0.75 on any other width; set in init and passed to every
	 * scaled bitmap load.
	 */
	float screenScale = 0;
	/**
	 * Set when a press lands on a control or the finger moves more than 20 pixels; the next
	 * ACTION_UP clears it and is then not counted as a tap.
	 */
	private boolean dragged = false;
	
	/**
	 * While true, onTouch clears dragged and ignores every event, and swapCardsOnDrag moves no
	 * card.
	 */
	public boolean locked = false;
	
	/**
	 * objectCount grows by one per collectable as loadLevelSprites runs; nothing in this class
	 * resets it.
	 */
	public int objectCount = 0, extraCount = 0;
	
	/**
	 * When false, taps never set doubleTapPending and drags never swap cards.
	 */
	public boolean doubleTapEnabled = true;
	/**
	 * Screen x of the card last found under a drag's touch-down point.
	 */
	static public int lastCardX = -1; 
	
	// card outline with cut corners
	private Path outlinePath(Scene s) {    
    	// dx and dy are the corner cuts. dy multiplies 4% of the height by width/height, so both
    	// equal 4% of the width and every corner is cut at 45 degrees: for a 200x300 tile, dx = 8
    	// and dy = 0.04*300*(200/300) = 8.
    	float x1 = s.pixelX, y1 = s.pixelY, x2 = s.pixelX+level.tileWidth, y2 = s.pixelY+level.tileHeight, tx = ((float)level.tileWidth)/((float)level.tileHeight), dx = 0.04f*level.tileWidth, dy = 0.04f*level.tileHeight*tx;
    	 
    	// Eight points in the card's world coordinates, going clockwise from the top edge; the
    	// path becomes the clip path of each sprite on the card and one entry of
    	// PuzzleScene.clipPaths.
    	Path path = new Path();    	
    	
    	path.moveTo(x1+dx, y1);
    	path.lineTo(x2-dx, y1);
    	path.lineTo(x2, y1+dy);    	
    	path.lineTo(x2, y2-dy);    	
    	path.lineTo(x2-dx, y2);    	
    	path.lineTo(x1+dx, y2);    	
    	path.lineTo(x1, y2-dy);    	
    	path.lineTo(x1, y1+dy);
  
    	return path;
	}
	
	/**
	 * Limit passed to LevelLoader; init sets it back to 100 before loading.
	 */
	public static int maxCards = 100; 
	int[][] gridIndexes =  {{0,1,2,3,4},
			{6,7,8,9,10},
			{12,13,14,15,16},
			{18,19,20,21,22},
			{24,25,26,27,28}};
	
	/**
	 * Indexed by themeIndex and multiplied by screenScale, these shift each exit animation sprite
	 * left and up from its exit image.
	 */
	int[] xOffsets = {42,0,29,0,0,   42,0,29,0,0};
	int[] yOffsets = {83,37,23,54,0,   83,37,23,54,0};
	/**
	 * init overwrites this with 0 before loading the skin; the exit offset tables and the card
	 * background choice also read it.
	 */
	int themeIndex = 2;
	
	/**
	 * Called from onTouch on each move event of a drag in the overview, with the touch-down point
	 * and the current point in raw screen coordinates.
	 */
	private void swapCardsOnDrag(int x1,int y1,int x2,int y2) {
		// Card moving starts at stage 5, which update reaches when it shows info popup 5.
		if(stage >= 5) {
			Scene sourceCard = null, targetCard=null;
			int sourceX = -1, sourceY = -1, targetX = -1, targetY = -1;
			
			// A card's screen rectangle is (pixel + offset) * zoom with size (tile + spacing) *
			// zoom, the same mapping update uses to centre the overview. At zoom 0.5 and offsetX
			// 100, a card at pixelX 430 with tile width 200 and spacing 10 spans x 265 to 370.
			// Neighbouring rectangles share an edge, so a point on it matches both cards and the
			// later one in row-major order wins.
			for(int r=0;r<level.rows.size();r++) {
				for(int c=0;c<((Row)level.rows.get(r)).scenes.size();c++) {
					Scene s = (Scene)((Row)level.rows.get(r)).scenes.get(c);
					int xx = (int) (s.pixelX*zoom+offsetX*zoom);
					int yy = (int) (s.pixelY*zoom+offsetY*zoom);
					int ww = (int) ((level.tileWidth+level.tileSpacing)*zoom);
					int hh = (int) ((level.tileHeight+level.tileSpacing)*zoom);
					
					if(x1>=xx && x1<=xx+ww && y1>=yy && y1<=yy+hh) {
						lastCardX = xx;
						sourceCard = s;
						sourceX = c;
						sourceY = r;
					}
					
					if(x2>=xx && x2<=xx+ww && y2>=yy && y2<=yy+hh) {
						targetCard = s;
						targetX = c;
						targetY = r;
					}
				}
			}
			
			// The move hint is hidden on the first call, whether or not a swap follows.
			getSprite("move").paint.setAlpha(0);
			
			// The first drag at stage 5 or above sets stage to 100 and queues info popup 6; later
			// drags skip this because stage is already 100.
			if(stage < 100) {
				pendingStage6 = true;
				stage = 100;
			}
			
			// Only a move from one card onto a different, empty card is a swap. Since every move
			// event of the same drag calls this again, the touch-down cell holds the empty card
			// after a swap, so the card just moved cannot be moved again in that drag.
			if(sourceCard != null && targetCard != null && targetCard.empty && sourceCard != targetCard) {
				// ox and oy are the signed one-cell step from source to target in world pixels;
				// with tile width 200 and spacing 10, a target to the right gives ox = 210 and oy
				// = 0.
				int ox = 0, oy = 0;
				if(sourceCard.pixelX > targetCard.pixelX)
					ox = -level.tileWidth-level.tileSpacing;
				if(sourceCard.pixelX < targetCard.pixelX)
					ox = level.tileWidth+level.tileSpacing;

				if(sourceCard.pixelY > targetCard.pixelY)
					oy = -level.tileHeight-level.tileSpacing;
				if(sourceCard.pixelY < targetCard.pixelY)
					oy = level.tileHeight+level.tileSpacing;
				
				// only a neighbouring card in a straight line can be swapped
				if((ox == 0 || oy == 0) && 
						Math.abs(sourceCard.pixelX - targetCard.pixelX) <= level.tileWidth+level.tileSpacing+1 &&
						Math.abs(sourceCard.pixelY - targetCard.pixelY) <= level.tileHeight+level.tileSpacing+1) {

					// When locked, the stage change and hidden hint above still happen; only the
					// move is skipped.
					if(locked) return;
					
					// every sprite of the source card moves to the target cell under a new key
					for(int i=0;i<sourceCard.polygons.size();i++) {
						// Each key joins kind, item index, row and column with no separator. Wall
						// 0 of the card in row 1, column 2 is wall012, and moving that card right
						// makes it wall013. Each sprite is removed under its old key before being
						// stored under the new one, and a HintAction slides it by ox, oy.
						Sprite ss = getSprite("wall"+i+sourceY+sourceX);
						sprites.remove("wall"+i+sourceY+sourceX);

						// Only one of ox and oy is non-zero here, so at most one of row and column
						// changes, by exactly one.
						int newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						int newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("wall"+i+newRow+newCol, ss);

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
					}
					
					for(int i=0;i<sourceCard.furniture.size();i++) {
						Sprite ss = getSprite("fur"+i+sourceY+sourceX);
						sprites.remove("fur"+i+sourceY+sourceX);

						int newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						int newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("fur"+i+newRow+newCol, ss);

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
					}
					
					for(int i=0;i<sourceCard.collectables.size();i++) {
						Sprite ss = getSprite("col"+i+sourceY+sourceX);
						sprites.remove("col"+i+sourceY+sourceX);

						int newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						int newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("col"+i+newRow+newCol, ss);

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
					}
					
					// A lift has three sprites, the body and its l and r side parts, and all three
					// are rekeyed and slid together.
					for(int i=0;i<sourceCard.lifts.size();i++) {
						Sprite ss = getSprite("lift"+i+sourceY+sourceX);
						sprites.remove("lift"+i+sourceY+sourceX);

						int newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						int newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("lift"+i+newRow+newCol, ss);

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
						
						ss = getSprite("lift"+i+sourceY+sourceX+"l");
						sprites.remove("lift"+i+sourceY+sourceX+"l");
						newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("lift"+i+newRow+newCol+"l", ss);

						ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
						
						ss = getSprite("lift"+i+sourceY+sourceX+"r");
						sprites.remove("lift"+i+sourceY+sourceX+"r");
						newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("lift"+i+newRow+newCol+"r", ss);

						ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
					}
					
					// The exit image and its animation sprite are rekeyed and slid as a pair.
					for(int i=0;i<sourceCard.exits.size();i++) {
						Sprite ss = getSprite("exit"+i+sourceY+sourceX);
						Sprite ss2 = getSprite("exit_anim"+i+sourceY+sourceX);
						sprites.remove("exit"+i+sourceY+sourceX);
						sprites.remove("exit_anim"+i+sourceY+sourceX);

						int newRow = oy>0 ? (sourceY+1) : sourceY;
						newRow = oy<0 ? (newRow-1) : newRow;

						int newCol = ox>0 ? (sourceX+1) : sourceX;
						newCol = ox<0 ? (newCol-1) : newCol;

						sprites.put("exit"+i+newRow+newCol, ss);
						sprites.put("exit_anim"+i+newRow+newCol, ss2);

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);

						ha = new HintAction();
						ha.setup(ox, oy, ss2);
						ha.enter(this);
					}
					
					// The avatar has one fixed key, so it is only slid, not rekeyed.
					if(sourceCard.avatar != null) {
						Sprite ss = getSprite("avatar");

						HintAction ha = new HintAction();
						ha.setup(ox, oy, ss);
						ha.enter(this);
					}
					
					// The card background key has no item index; loadLevelSprites creates it only
					// for non-empty cards.
					Sprite ss = getSprite("scenebg"+sourceY+sourceX);
					sprites.remove("scenebg"+sourceY+sourceX);

					int newRow = oy>0 ? (sourceY+1) : sourceY;
					newRow = oy<0 ? (newRow-1) : newRow;

					int newCol = ox>0 ? (sourceX+1) : sourceX;
					newCol = ox<0 ? (newCol-1) : newCol;

					sprites.put("scenebg"+newRow+newCol, ss);

					HintAction ha = new HintAction();
					ha.setup(ox, oy, ss);
					ha.enter(this);
					
					((Row)level.rows.get(sourceY)).scenes.set(sourceX, targetCard);
					((Row)level.rows.get(targetY)).scenes.set(targetX, sourceCard);
					
					layoutCards();
				}
			}
		}
	}
	
    /**
     * Draws polygon p, filled with the tiled texture assetName, into a bitmap just big enough for
     * it, and adds it as sprite spriteNameIn at the polygon's place inside card s.
     */
    private void addWallSprite(Polygon p,String assetName,String spriteNameIn, Scene s) {
    	Frame f = new Frame();
    	Rect r = new Rect();

    	// Left and top start at the largest int so any node lowers them; right and bottom start at
    	// 0 and so never end below 0. p needs at least one node, since node 0 starts the path.
    	r.left = Integer.MAX_VALUE;
    	r.top = Integer.MAX_VALUE;
    	r.right = 0;
    	r.bottom = 0;

    	// bounding box of the polygon
    	for(int i=0;i<p.nodes.size();i++) {
    		if(((PointF) p.nodes.get(i)).x > r.right) r.right = Math.round(((PointF) p.nodes.get(i)).x);
    		if(((PointF) p.nodes.get(i)).x < r.left) r.left = Math.round(((PointF) p.nodes.get(i)).x);

    		if(((PointF) p.nodes.get(i)).y > r.bottom) r.bottom = Math.round(((PointF) p.nodes.get(i)).y);
    		if(((PointF) p.nodes.get(i)).y < r.top) r.top = Math.round(((PointF) p.nodes.get(i)).y);
    	}

    	// For nodes (10,20), (110,20), (110,80) the box is x 10..110 and y 20..80, the bitmap
    	// 100x60, the path (0,0), (100,0), (100,60), and the sprite sits at (10,20) plus the
    	// card's pixel position.
    	Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
    	Bitmap c2 = getBitmap(assetName);

    	Paint painter = new Paint();
    	// REPEAT on both axes tiles the texture across the whole polygon, however large.
    	painter.setShader(new BitmapShader(c2,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));  
    	painter.setFilterBitmap(true);
    	painter.setAntiAlias(true);
    	painter.setStyle(Paint.Style.FILL);
    	
    	Canvas c = new Canvas(b);

    	Path path = new Path();
    	
    	path.moveTo(((PointF) p.nodes.get(0)).x-r.left, ((PointF) p.nodes.get(0)).y-r.top);
    	// The Frame gets the same points, rounded and relative to the box.
    	f.addPoint(Math.round(((PointF) p.nodes.get(0)).x-r.left), Math.round(((PointF) p.nodes.get(0)).y-r.top));
    	
    	for(int i=1;i<p.nodes.size();i++) {
    		path.lineTo(((PointF) p.nodes.get(i)).x-r.left, ((PointF) p.nodes.get(i)).y-r.top);
        	f.addPoint(Math.round(((PointF) p.nodes.get(i)).x-r.left), Math.round(((PointF) p.nodes.get(i)).y-r.top));
    	}
    	
    	c.drawPath(path, painter);
        
    	// Adding the first point again closes the frame's outline.
    	f.addPoint(Math.round(((PointF) p.nodes.get(0)).x-r.left), Math.round(((PointF) p.nodes.get(0)).y-r.top));

    	// Bitmap and frame are stored under the sprite's own name, so each polygon has its own
    	// entries.
    	bitmaps.put(spriteNameIn, b);
    	frames.put(spriteNameIn, f);
    	addSprite(spriteNameIn, spriteNameIn, "bitmap_paint", spriteNameIn, new Point(r.left+s.pixelX,r.top+s.pixelY), 10, 1);
    	this.getSprite(spriteNameIn).inWorld = true;
    	// Every card sprite is clipped to its card's cut-corner outline; sceneKey is the card's
    	// pixelX times pixelY at load time.
    	this.getSprite(spriteNameIn).clipPath = outlinePath(s);
    	this.getSprite(spriteNameIn).sceneKey = s.pixelX*s.pixelY;
    }
    
    /**
     * Builds all card content in two row-major passes: the first records each card's outline and
     * places the avatar, the second adds walls, furniture, collectables, lifts, exits and card
     * backgrounds.
     */
    private void loadLevelSprites() {
    	// clipPaths is rebuilt here with one outline per card, in row-major order.
    	PuzzleScene.clipPaths = new ArrayList();
    	
    	for(int y=0;y<level.rows.size();y++) {
    		for(int x=0;x<((Row)level.rows.get(y)).scenes.size();x++) {
    			Scene s = (Scene)((Row)level.rows.get(y)).scenes.get(x);
    		
    			PuzzleScene.clipPaths.add(outlinePath(s));
    			
    			if(s.avatar != null) {
    				int avatarX = s.avatar.x + s.pixelX;
    				int avatarY = s.avatar.y + s.pixelY;
    				// The frame count covers avatar1 to avatar5 plus the theme frames and their
    				// mirrored copies loaded in init; sceneKey -3 is used instead of a card's
    				// pixel product.
    				addSprite("avatar", "avatar1", "bitmap_paint", "avatar1", new Point(avatarX,avatarY), 11, theme.frames.size()*2+5);

    				getSprite("avatar").reset();
    				getSprite("avatar").inWorld = true;
    				getSprite("avatar").sceneKey = -3;
    			}
    		}
    	}
    	
    	for(int y=0;y<level.rows.size();y++) {
    		for(int x=0;x<((Row)level.rows.get(y)).scenes.size();x++) {
    			Scene s = (Scene)((Row)level.rows.get(y)).scenes.get(x);
    			
    			for(int i=0;i<s.polygons.size();i++) {
    				Polygon p = (Polygon) s.polygons.get(i);
    				// The image name loses its last four characters, such as a .png suffix, before
    				// the prefix is added.
    				addWallSprite(p, this.assetPrefix+p.image.substring(0, p.image.length()-4), "wall"+i+y+x, s);
    			}
    			
    			for(int i=0;i<s.furniture.size();i++) {
    				String a = this.assetPrefix+((SpriteState)s.furniture.get(i)).imagePath;
    				loadScaledBitmap(a,DrawableResolver.getDrawableId(a), screenScale);
    				
    				// mirrored horizontally
    				if(((SpriteState)s.furniture.get(i)).flip.equals("h")) {
    					// The flipped copy replaces the cached bitmap under the same name and the
    					// original is recycled, so each later lookup of a gets the mirrored image.
    					Bitmap flipped = Bitmap.createBitmap(this.getBitmap(a).getWidth(),this.getBitmap(a).getHeight(), Bitmap.Config.ARGB_4444);
    					Canvas canvas = new Canvas(flipped);
    					canvas.scale(-1, 1);
    					canvas.drawBitmap(this.getBitmap(a), -flipped.getWidth(), 0, getPaint("bitmap_paint"));

    					Bitmap old = this.getBitmap(a);
    					bitmaps.remove(a);
    					old.recycle();
    					bitmaps.put(a,flipped);
    				}
    				
    				// mirrored vertically
    				if(((SpriteState)s.furniture.get(i)).flip.equals("v")) {
    					Bitmap flipped = Bitmap.createBitmap(this.getBitmap(a).getWidth(),this.getBitmap(a).getHeight(), Bitmap.Config.ARGB_4444);
    					Canvas canvas = new Canvas(flipped);
    					canvas.scale(1, -1);
    					canvas.drawBitmap(this.getBitmap(a),0,  -flipped.getHeight(), getPaint("bitmap_paint"));

    					Bitmap old = this.getBitmap(a);
    					bitmaps.remove(a);
    					old.recycle();
    					bitmaps.put(a,flipped);
    				}    				
    				
    				// Furniture offsets are floats inside the card and are rounded after adding
    				// the card position.
    				int furnitureX = Math.round(s.pixelX + ((SpriteState)s.furniture.get(i)).x);
    				int furnitureY = Math.round(s.pixelY + ((SpriteState)s.furniture.get(i)).y);
    				addSprite("fur"+i+y+x, a, "bitmap_paint", a, new Point(furnitureX,furnitureY), 10, 1);
    				
    				// The three security frame sprites start invisible and are kept so update can
    				// show them with info popup 5; update expects all three to exist by then.
    				if(a.equals("security_framea.png")) {
    					securityFrameA = getSprite("fur"+i+y+x);
    					securityFrameA.paint.setAlpha(0);
    				}

    				if(a.equals("security_frameb.png")) {
    					securityFrameB = getSprite("fur"+i+y+x);
    					securityFrameB.paint.setAlpha(0);
    				}    				

    				if(a.equals("security_framec.png")) {
    					securityFrameC = getSprite("fur"+i+y+x);
    					securityFrameC.paint.setAlpha(0);
    				}    				
    				
    				this.getSprite("fur"+i+y+x).inWorld = true;
    				this.getSprite("fur"+i+y+x).clipPath = outlinePath(s);
    				this.getSprite("fur"+i+y+x).sceneKey = s.pixelX*s.pixelY;
    				// enabled mirrors the item's obstacle flag.
    				this.getSprite("fur"+i+y+x).enabled = ((SpriteState)s.furniture.get(i)).obstacle;
    			}
    			
    			for(int i=0;i<s.collectables.size();i++) {
    				String a = this.assetPrefix+((Collectable)s.collectables.get(i)).imagePath;
    				// Two bitmaps per collectable, name+1 from imagePath and name+2 from
    				// collectedImage, match the sprite's frame count of 2.
    				loadScaledBitmap(a+"1",DrawableResolver.getDrawableId(a), 1, screenScale);
    				loadScaledBitmap(a+"2",DrawableResolver.getDrawableId(this.assetPrefix+((Collectable)s.collectables.get(i)).collectedImage), 1, screenScale);
    				
    				int colX = s.pixelX + ((Collectable)s.collectables.get(i)).x;
    				int colY = s.pixelY + ((Collectable)s.collectables.get(i)).y;
    				addSprite("col"+i+y+x, a+"1", "bitmap_paint", a+"1", new Point(colX,colY), 10, 2);
    				this.getSprite("col"+i+y+x).inWorld = true;
    				this.getSprite("col"+i+y+x).clipPath = outlinePath(s);
    				this.getSprite("col"+i+y+x).sceneKey = s.pixelX*s.pixelY;
    				this.getSprite("col"+i+y+x).enabled = ((Collectable)s.collectables.get(i)).obstacle;

    				// Each collectable gets its own AvatarAction with its sound, and objectCount
    				// counts them.
    				AvatarAction avatarAction = new AvatarAction();
    				avatarAction.setup(this.getSprite("col"+i+y+x), ((Collectable)s.collectables.get(i)).sound);
    				avatarAction.enter(this);
    				objectCount++;
    			}
    			
    			for(int i=0;i<s.lifts.size();i++) {
    				String a = ((Lift)s.lifts.get(i)).image;
    				// The body always loads the same fixed drawable scaled by 1.65, whatever the
    				// image name; a is only its cache key. Unlike its side parts, the body sprite
    				// gets no clip path or sceneKey.
    				loadScaledBitmap(a,R.drawable.lift_1, 1.65f, screenScale);
    				
    				int colX = (int) (s.pixelX + ((Lift)s.lifts.get(i)).posX);
    				int colY = (int) (s.pixelY + ((Lift)s.lifts.get(i)).posY);
    				addSprite("lift"+i+y+x, a, "bitmap_paint", a, new Point(colX,colY), 10, 1);
    				this.getSprite("lift"+i+y+x).inWorld = true;

    				loadScaledBitmap(a+"l",R.drawable.lift_1l, 1, screenScale);
    				// The left part sits at the lift position with its bottom edge level with the
    				// body's: a body 120 high and a part 40 high give a y offset of 80.
    				addSprite("lift"+i+y+x+"l", a+"l", "bitmap_paint", a+"l", new Point( (int) (s.pixelX + ((Lift)s.lifts.get(i)).posX) , (int) ( (s.pixelY + ((Lift)s.lifts.get(i)).posY) + (this.getBitmap(a).getHeight()-this.getBitmap(a+"l").getHeight()) ) ), 10, 1);
    				this.getSprite("lift"+i+y+x+"l").inWorld = true;
    				this.getSprite("lift"+i+y+x+"l").clipPath = outlinePath(s);
    				this.getSprite("lift"+i+y+x+"l").sceneKey = s.pixelX*s.pixelY;
    				
    				loadScaledBitmap(a+"r",R.drawable.lift_1r, 1, screenScale);
    				// The right part starts where the left part ends, at x plus the left part's
    				// width, bottom-aligned the same way.
    				addSprite("lift"+i+y+x+"r", a+"r", "bitmap_paint", a+"r", new Point( (int) (s.pixelX + ((Lift)s.lifts.get(i)).posX + this.getBitmap(a+"l").getWidth()) , (int) ( (s.pixelY + ((Lift)s.lifts.get(i)).posY) + (this.getBitmap(a).getHeight()-this.getBitmap(a+"r").getHeight()) ) ), 10, 1);
    				this.getSprite("lift"+i+y+x+"r").inWorld = true;
    				this.getSprite("lift"+i+y+x+"r").clipPath = outlinePath(s);
    				this.getSprite("lift"+i+y+x+"r").sceneKey = s.pixelX*s.pixelY;

    				ChoiceAction ca = new ChoiceAction();
    				// The ChoiceAction gets the lift body, the avatar, the lift's label and
    				// target, and the level.
    				ca.setup(this.getSprite("lift"+i+y+x), this.getSprite("avatar"), ((Lift)s.lifts.get(i)).label, ((Lift)s.lifts.get(i)).target,level);
    				ca.enter(this);
    			}
    			
    			for(int i=0;i<s.exits.size();i++) {
    				String a = this.assetPrefix+((Exit)s.exits.get(i)).imagePath;
    				loadScaledBitmap(a,DrawableResolver.getDrawableId(a), 1, screenScale);
    				
    				int colX = s.pixelX + ((Exit)s.exits.get(i)).x;
    				int colY = s.pixelY + ((Exit)s.exits.get(i)).y;
    				
    				addSprite("exit"+i+y+x, a, "bitmap_paint", a, new Point(colX,colY), 10, 1);
    				this.getSprite("exit"+i+y+x).inWorld = true;
    				this.getSprite("exit"+i+y+x).clipPath = outlinePath(s);
    				this.getSprite("exit"+i+y+x).sceneKey = s.pixelX*s.pixelY;
    				this.getSprite("exit"+i+y+x).enabled = ((Exit)s.exits.get(i)).obstacle;

    				// Animation frames are named animation_1 to animation_N with no asset prefix,
    				// and N also sets the animation sprite's frame count.
    				a = ((Exit)s.exits.get(i)).animation+"_";
    				
    				for(int j=1;j<=((Exit)s.exits.get(i)).frames;j++) {
        				loadScaledBitmap(a+""+j,DrawableResolver.getDrawableId(a+""+j+".png"), 1, screenScale);
    				}

    				// For themeIndex 0 at screenScale 0.75 the animation sits 42*0.75 = 31.5 left
    				// and 83*0.75 = 62.25 up from the exit, truncated to int after the other terms
    				// are added.
    				addSprite("exit_anim"+i+y+x, a+"1", "bitmap_paint", a+"1", new Point((int) (((Exit)s.exits.get(i)).x-xOffsets[themeIndex]*screenScale+s.pixelX),(int) (((Exit)s.exits.get(i)).y-yOffsets[themeIndex]*screenScale+s.pixelY)), 10, ((Exit)s.exits.get(i)).frames);
    				this.getSprite("exit_anim"+i+y+x).inWorld = true;
    				this.getSprite("exit_anim"+i+y+x).clipPath = outlinePath(s);
    				this.getSprite("exit_anim"+i+y+x).sceneKey = s.pixelX*s.pixelY;
    				this.getSprite("exit_anim"+i+y+x).enabled = ((Exit)s.exits.get(i)).obstacle;    				
    				// The animation starts invisible; PulseAction receives both the exit sprite
    				// and its animation sprite.
    				this.getSprite("exit_anim"+i+y+x).paint.setAlpha(0);
    				
    				PulseAction pa = new PulseAction();
    				pa.setup(this.getSprite("exit"+i+y+x), this.getSprite("exit_anim"+i+y+x), screenScale);
    				pa.enter(this);
    			}
    				
        		// Only non-empty cards get a background sprite, and all of them share the single
        		// scenebg bitmap built when the first one is needed.
        		if(!s.empty) {
        			if(getBitmap("scenebg") == null) {
            			// themeIndex below 5 picks the first drawable, higher values the dark menu
            			// background.
            			if(themeIndex < 5)
        					loadBitmap("scenebg", com.openfeint.api.R.drawable.of_feint_points_white);
            			else
        					loadBitmap("scenebg", R.drawable.dark_bg_menu);
            			
            			// stretch the background to the card size
            			Bitmap c1 = Bitmap.createBitmap(level.tileWidth, level.tileHeight, Bitmap.Config.RGB_565);
            			// The loaded image is drawn into an RGB_565 bitmap of exactly one tile,
            			// then the original is recycled and replaced under the same key.
            			Bitmap c2 = getBitmap("scenebg");
            			Canvas c = new Canvas(c1);
    
            			Rect to = new Rect(0,0,c.getWidth()-1,c.getHeight()-1);
            			Rect from = new Rect(0,0,getBitmap("scenebg").getWidth()-1, getBitmap("scenebg").getHeight()-1);
            			c.drawBitmap(c2, from, to, getPaint("bitmap_paint"));
            			
            			Bitmap d = getBitmap("scenebg");
            			bitmaps.remove("scenebg");
            			d.recycle();
            			
            			bitmaps.put("scenebg", c1);
            		}
    				
    				addSprite("scenebg"+y+x, "scenebg", "bg_paint", "scenebg", new Point(s.pixelX,s.pixelY), 2, 1);
    				this.getSprite("scenebg"+y+x).sceneKey = s.pixelX*s.pixelY;
    				this.getSprite("scenebg"+y+x).inWorld = true;
    				this.getSprite("scenebg"+y+x).clipPath = outlinePath(s);
        		}
    		}
    	}
    }
    
    /**
     * Mirrors cached bitmap a horizontally: scale(-1, 1) reflects about x = 0, so drawing at
     * -width puts the image back in 0..width. The original is recycled, so init flips each name
     * right after loading it and before any sprite uses it.
     */
    private void flipBitmap(String a) {
    	Bitmap b = Bitmap.createBitmap(this.getBitmap(a).getWidth(),this.getBitmap(a).getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(b);
    	c.scale(-1, 1);
    	c.drawBitmap(this.getBitmap(a), -b.getWidth(), 0, getPaint("bitmap_paint"));
    	
    	Bitmap d = this.getBitmap(a);
    	bitmaps.remove(a);
    	d.recycle();
    	bitmaps.put(a, b);    	
    }
    
    /**
     * Returns the target of the first lift, in row-major order, whose label equals lift, or an
     * empty string when no lift matches.
     */
    private String findLiftDirection(String lift) {
    	for(int y=0;y<level.rows.size();y++) {
    		for(int x=0;x<((Row)level.rows.get(y)).scenes.size();x++) {
    			Scene ss = (Scene)((Row)level.rows.get(y)).scenes.get(x);
        		
        	    for(int i=0;i<ss.lifts.size();i++) {
        	    	if(((Lift)ss.lifts.get(i)).label.equals(lift))
        	    		return ((Lift)ss.lifts.get(i)).target;
        	    }
    		}
    	}
    	
    	return "";
    }
    
    /**
     * update sets this true when it switches to the grid overview and false when it switches back;
     * it hides every control while this is true.
     */
    boolean zoomedIn = false;
    
    /**
     * Recomputes row, column and pixel position of every card from its place in the row lists.
     * pixelX = spacing + x*(tileWidth + spacing): with tile width 200 and spacing 10, column 2
     * starts at 10 + 2*210 = 430. The level's avatar row and column follow the card holding the
     * avatar, the last one if several do.
     */
    final private void layoutCards() {
    	for(int y=0;y<level.rows.size();y++) {
    		Row r = (Row)level.rows.get(y);
    		
    		for(int x=0;x<r.scenes.size();x++) {
    			Scene s = (Scene)r.scenes.get(x);
    			s.rowIndex = y;
    			s.columnIndex = x;
    			
    			s.pixelX = level.tileSpacing+x*level.tileWidth+x*level.tileSpacing;
    			s.pixelY = level.tileSpacing+y*level.tileHeight+y*level.tileSpacing;
    			
    			if(s.avatar != null) {
    				level.avatarColumn = x;
    				level.avatarRow = y;
    			}
    		}
    	}    	
    }
    
    /**
     * True only when the first five entries of the progress array chosen by themeGroup are all
     * non-zero; themeGroup must be 1 to 5, as any other value leaves the array null.
     */
    private boolean allTargetsMet() {
		int[] a = null;
		
		switch(themeGroup) {
		case 1:
			a = GameState.securityProgress;
			break;
		case 2:
			a = GameState.secretaryProgress;
			break;
		case 3:
			a = GameState.managerProgress;
			break;
		case 4:
			a = GameState.ceoProgress;
			break;
		case 5:
			a = GameState.janitorProgress;
			break;
		}
		
		for(int i=0;i<5;i++) {
			if(a[i] == 0) return false;
		}
		
		return true;
    }
    
	/**
	 * Copied from the level's rateSeconds in init.
	 */
	public double levelLimit = 0;
	/**
	 * Set while a finger is on the matching run arrow; update reads them to choose which jump
	 * arrow is shown.
	 */
	public boolean leftHeld = false, rightHeld = false;
	
	/**
	 * Prepended to wall, furniture, collectable and exit image names; set in init from themeIndex.
	 */
	String assetPrefix = "";
	public int themeStyle = 0, themeGroup = 0;
	public boolean hasTargets = false;
	/**
	 * Info popup progress: 1 at start, 2 after the first return from the overview, raised again by
	 * pending stages 3 and 5, and set to 100 by the first card drag from stage 5 on.
	 */
	public int stage = 1;
	public boolean pendingStage3 = false, pendingStage4 = false;
	public boolean paused = false;
	/**
	 * Decremented by every update and held at 0; the pending stage popups fire only at 0, so none
	 * fires before the 50th update.
	 */
	public int countdown = 50;
	/**
	 * 0 until the first view switch, 1 in the overview, 2 in play; update keeps the matching music
	 * track playing.
	 */
	private int zoomState = 0;
	
    /**
     * Builds the scene: paints, screen scale, skin and avatar bitmaps, then, only if both skin and
     * level load, the card sprites, controls, popups and labels, ending with ready = true. If
     * either load returns null, ready stays false and onTouch ignores every event.
     */
    @Override
    public final void init() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);        
        paints.put("bitmap_paint", p);

        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setFilterBitmap(true);        
        // Alpha 180 of 255 is about 70% opacity.
        p2.setAlpha(180);        
        paints.put("bitmap_paint_70%", p2);        
        
        Paint p3 = new Paint();
        p3.setAntiAlias(true);
        p3.setFilterBitmap(true);        
        paints.put("bitmap_paint_score", p3);          
        
        Paint p4 = new Paint();
        p4.setAntiAlias(true);
        p4.setFilterBitmap(true);        
        paints.put("bg_paint", p4);               
        
        Paint p5 = new Paint();
        p5.setAntiAlias(true);
        p5.setFilterBitmap(true);        
        // Fully transparent; sprites drawn with it start invisible until their alpha is raised.
        p5.setAlpha(0);        
        paints.put("bitmap_paint_transparent", p5);               
        
        Paint p6 = new Paint();
        p6.setColor(Color.GREEN);
        p6.setAntiAlias(true);
        p6.setFilterBitmap(true);        
        paints.put("line_paint", p6);             
        
        InfoAction.shown = false;
        // Because zoomedOut is set false further down, this pending double tap makes the first
        // update switch straight to the grid overview.
        this.doubleTapPending = true;
        
    	Sound.enabled = GameState.soundOn;

    	switch(Screen.width) {
    	case 480:
        	screenScale = 0.5f;
        	break;
    	case 800:
        	screenScale = 0.75f;
        	break;
        default:
            screenScale = 0.75f;
    	}
        
        zoom = 1.0;

        maxCards = 100;
        
        themeIndex = 0;
        theme = new SkinLoader(themeIndex).loadSkin(screenScale);
        
        if(theme != null) {
        	loadScaledBitmap("star_grey", DrawableResolver.getDrawableId("ls_star_grey.png"), 1, screenScale);
        	loadScaledBitmap("star", DrawableResolver.getDrawableId("ls_star_red.png"), 1, screenScale);
        	loadScaledBitmap("avatar1", DrawableResolver.getDrawableId(theme.stoppedImage), 1, screenScale);
		    loadScaledBitmap("avatar2", DrawableResolver.getDrawableId(theme.flyDownImage), 1, screenScale);
		    loadScaledBitmap("avatar3", DrawableResolver.getDrawableId(theme.flyUpImage), 1, screenScale);
		    
		    // avatar4 and avatar5 become mirrored copies of the fly-down and fly-up images.
		    loadScaledBitmap("avatar4", DrawableResolver.getDrawableId(theme.flyDownImage), 1, screenScale);
		    loadScaledBitmap("avatar5", DrawableResolver.getDrawableId(theme.flyUpImage), 1, screenScale);

		    flipBitmap("avatar4");
		    flipBitmap("avatar5");
		    
        	for(int i=1;i<=8;i++) {
        		loadScaledBitmap("popup"+i, DrawableResolver.getDrawableId("popup"+i+".png"), 1, screenScale);
        	}

        	// Theme frames follow from avatar6 on: with 3 frames they are avatar6 to avatar8 and
        	// their mirrored copies avatar9 to avatar11, matching the avatar sprite's 3*2+5 = 11
        	// frames.
        	for(int i=0;i<theme.frames.size();i++) {
        		loadScaledBitmap("avatar"+(i+6), DrawableResolver.getDrawableId(theme.frames.get(i)), 1, screenScale);
        	}    	
        	
        	// mirrored copies of the extra frames follow the originals
        	int count = theme.frames.size();
        	for(int i=0;i<theme.frames.size();i++) {
        		String ss = "avatar"+(i+6+count);
        		loadScaledBitmap(ss, DrawableResolver.getDrawableId(theme.frames.get(i)), 1, screenScale);
        		flipBitmap(ss);
        	}    	
        	
        	LevelLoader loader = new LevelLoader();
        	getBitmap("avatar1").getWidth();
        	
        	level = loader.loadLevel(screenScale,maxCards);
        	
        	if(level != null) {
        		this.levelLimit = level.rateSeconds;
        		
        		// With themeIndex set to 0 above, only this first branch matches here, giving the
        		// security_ prefix and theme group 1.
        		if(themeIndex == 0) {
        			assetPrefix = "security_";
        			themeGroup = 1;
        		}
    			if(themeIndex == 5) {
    				assetPrefix = "dark_";
    				themeGroup = 1;
    			}
    			if(themeIndex == 6) {
    				assetPrefix = "dark_";
    				themeGroup = 3;    				
    			}
    			if(themeIndex == 9) {
    				assetPrefix = "dark_";
    				themeGroup = 2;    				
    			}
    			if(themeIndex == 7) {
    				assetPrefix = "dark_";
    				themeGroup = 4;    				
    			}
    			if(themeIndex == 8) {
    				assetPrefix = "dark_";
    				themeGroup = 5;    				
    			}
    			if(themeIndex == 1) {
    				assetPrefix = "manager_";
    				themeGroup = 3;    				
    			}    			
    			if(themeIndex == 2) {
    				assetPrefix = "ceo_";
    				themeGroup = 4;    				
    			}
    			if(themeIndex == 4) {
    				assetPrefix = "secretary_";
    				themeGroup = 2;    				
    			}
    			if(themeIndex == 3) {
    				assetPrefix = "janitor_";
    				themeGroup = 5;    				
    			}        			
        		
        		// hasTargets needs themeGroup, so it is computed after the branches above.
        		hasTargets = this.allTargetsMet();
        		
        		loadScaledBitmap("next",R.drawable.next, 1.5f, screenScale);
        		loadScaledBitmap("replay",R.drawable.replay, 1.5f, screenScale);
        		loadScaledBitmap("info",R.drawable.info, 1, screenScale);
        		
        		// The popup is centred using the size of popup8 and has one frame per popup
        		// bitmap.
        		addSprite("popup", "popup1", "bitmap_paint_transparent", "popup1", new Point((Screen.width-this.getBitmap("popup8").getWidth())/2, (Screen.height-this.getBitmap("popup8").getHeight())/2), 500, 8);
        		
        		addSprite("info", "info", "bitmap_paint_70%", "info", new Point((Screen.width-this.getBitmap("info").getWidth())/2, 15), 500, 1);
        		
        		int textSize = 26;
        		// Labels use size 12 on 480-pixel-wide screens and 26 on any other width.
        		if(Screen.width == 480)
        			textSize = 12;
        		
        		// Label text starts 15% into the info bitmap and spans 80% of its width.
        		Point textPosition  = new Point((int)((Screen.width-this.getBitmap("info").getWidth())/2+this.getBitmap("info").getWidth()*0.15),20);
        		createLabel("infostr_1", "bitmap_paint","Double tap to zoom in", textPosition, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, false);
        		
        		// The later labels share a position 200 pixels above the first one, at y = -180.
        		Point textPositionBelow = new Point(textPosition.x, textPosition.y-200);
        		createLabel("infostr_2", "bitmap_paint",GameState.tiltControl ? "Tilt the device to run" : "Press one of the arrows to run", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, false);
        		createLabel("infostr_3", "bitmap_paint",GameState.tiltControl ? "Press one of the arrows to jump" : "While holding one arrow, use the other to jump", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, GameState.tiltControl ? false : true);
        		createLabel("infostr_4", "bitmap_paint","Double tap anywhere on the screen to zoom out", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, true);
        		createLabel("infostr_5", "bitmap_paint","Move the cards around to match and find the right path", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, true);
        		createLabel("infostr_6", "bitmap_paint","Zoom in to move between cards", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, false);
        		createLabel("infostr_7", "bitmap_paint","Collect your reward", textPositionBelow, (int)(this.getBitmap("info").getWidth()*0.8), this.getBitmap("info").getHeight(), textSize, false);
        		
        		loadScaledBitmap(assetPrefix+"wall_grey",DrawableResolver.getDrawableId(assetPrefix+"wall_grey.png"),1, screenScale);
        		loadScaledBitmap(assetPrefix+"wall_blue",DrawableResolver.getDrawableId(assetPrefix+"wall_blue.png"),1, screenScale);
        		loadScaledBitmap(assetPrefix+"floor",DrawableResolver.getDrawableId(assetPrefix+"floor.png"),1, screenScale);
        		
        		loadLevelSprites();
        		
        		loadBitmap(level.background, DrawableResolver.getDrawableId(level.background));
				
				Bitmap c1 = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.RGB_565);
				Bitmap c2 = getBitmap(level.background);
				Canvas c = new Canvas(c1);

				// On 480-wide screens a source region 1.5 times the screen, 720 pixels wide, is
				// shrunk into the screen; other widths copy a screen-sized region unscaled. The
				// screen-sized RGB_565 result replaces the original in the cache.
				if(Screen.width != 480) {
					Rect to = new Rect(0,0,c.getWidth(),c.getHeight());
					Rect from = new Rect(0,0,c.getWidth(), c.getHeight());
					c.drawBitmap(c2, from, to, getPaint("bitmap_paint"));
				} else {
					Rect to = new Rect(0,0,c.getWidth(),c.getHeight());
					Rect from = new Rect(0,0,(int) (c.getWidth()*1.5), (int) (c.getHeight()*1.5));
					c.drawBitmap(c2, from, to, getPaint("bitmap_paint"));
				}
				
				Bitmap d = getBitmap(level.background);
				bitmaps.remove(level.background);
				d.recycle();
				bitmaps.put(level.background,c1);
        		
        		addSprite(level.background, level.background, "bg_paint", level.background, new Point(0,0), 1, 1);
        		this.getSprite(level.background).inWorld = false;

        		loadScaledBitmap("move", R.drawable.orient_move_upd, 1, 1.0f);

        		// the move hint is as wide as a card
        		float scale2 = (float)this.getSprite("scenebg"+"11").bitmaps.get(0).getWidth()/getBitmap("move").getWidth();
        		// Needs a non-empty card at row 1, column 1, whose background sprite key is
        		// scenebg11.
        		scaleBitmap("move", scale2, Bitmap.Config.ARGB_8888);        		
        		
        		for(int i=1;i<=8;i++)
        			loadScaledBitmap("arrowup"+i, DrawableResolver.getDrawableId("contr_up"+i+".png"), 2.5f, screenScale);
        		
        		loadScaledBitmap("arrowright", R.drawable.contr_left, 2.5f, screenScale);
        		
        		// Both run arrows load the same drawable; the left one is then mirrored.
        		loadScaledBitmap("arrowleft", R.drawable.contr_left, 2.5f, screenScale);
        		flipBitmap("arrowleft");

        		loadScaledBitmap("exit", R.drawable.exit, 1f, screenScale);        		
        		
        		// With tilt control only the two jump arrows are created, both visible; otherwise
        		// they start transparent beside the run arrows, and update shows each while the
        		// opposite run arrow is held.
        		if(GameState.tiltControl) {
            		addSprite("arrowup", "arrowup1", "bitmap_paint", "arrowup1", new Point(Screen.width-getBitmap("arrowup1").getWidth()-25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);
        			addSprite("arrowup2", "arrowup1", "bitmap_paint", "arrowup1", new Point(25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);
        		} else {
            		addSprite("arrowup", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(Screen.width-getBitmap("arrowup1").getWidth()-25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);
        			addSprite("arrowup2", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);

            		addSprite("arrowright", "arrowright", "bitmap_paint", "arrowright", new Point(Screen.width-getBitmap("arrowleft").getWidth()-25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);
        			addSprite("arrowleft", "arrowleft", "bitmap_paint", "arrowleft", new Point(25,Screen.height-getBitmap("arrowup1").getHeight()-30), 100, 8);
        		}

        		addSprite("exit", "exit", "bitmap_paint", "exit", new Point(Screen.width-10-getBitmap("exit").getWidth(),10), 100, 1);
        		
        		// The move hint sits directly above the background of the card at row 1, column 0
        		// (key scenebg10), so that card must be non-empty.
        		addSprite("move", "move", "bitmap_paint_transparent", "move", new Point((int)this.getSprite("scenebg"+"10").position.x,(int) this.getSprite("scenebg"+"10").position.y-getBitmap("move").getHeight()), 500, 1);
        		getSprite("move").inWorld = true;
        		
        		ArrowAction arrowAction = new ArrowAction();
        		arrowAction.enter(this);

        		FinishAction fa = new FinishAction();
        		fa.setup(theme, getSprite("avatar"), this.level);
        		fa.enter(this);				
        		
        		// These GameState fields are reset on each init; the scene starts in play view
        		// with input enabled.
        		GameState.zoomedOut = false;
        		GameState.inputEnabled = true;
        		GameState.levelRunning = true;
        		GameState.levelFinished = false;
        		
        		SceneBase.filterEnabled = false;
        		ready = true;	
        	}
        }
    }

	private boolean touchHandled = false;
	
    /**
     * Turns touch events into flags read by update and others: jump requests, held run arrows and
     * pending double taps; drags in the overview swap cards. Returns true when it consumed the
     * event.
     */
    @Override
    public final boolean onTouch(MotionEvent event)
    {
    	try {
			// Every event blocks the calling thread for 50 ms before anything else is checked.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
         
    	if(!ready) return false;
    	
    	if(locked) {
    		dragged = false;
    		return false;
    	}
    	
    	if(event.getAction() == MotionEvent.ACTION_DOWN) {
    		// The exit button is checked before the inputEnabled test, so it works while input is
    		// disabled, though not while locked or before init finishes.
    		if(isTapped("exit", new Point( (int) event.getRawX(), (int) event.getRawY()))) {
    			GameState.nextScreen = 2;
    		}
    	}
    	
    	if(!GameState.inputEnabled) return false;
    	
        // Hit tests and swaps run under the sprite map's lock, because swapCardsOnDrag removes and
        // adds entries in it.
        synchronized(sprites) {             
        	if(event.getAction() == MotionEvent.ACTION_DOWN){
        		touchDownX = (int) event.getRawX();
        		touchDownY = (int) event.getRawY();
        		
            	// A press on any control marks the gesture dragged, so its ACTION_UP is not taken
            	// as a tap.
            	if(isTapped("arrowup", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
            		GameState.jumpRequested = true;
            		dragged = true;
            		return true;
            	}
            	
            	if(isTapped("arrowup2", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
            		GameState.jumpRequested = true;
            		dragged = true;
            		return true;
            	}
            	
            	if(!GameState.tiltControl) {
                	if(isTapped("arrowleft", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
                		leftHeld = true;
                		dragged = true;
                		return true;
                	}
                	if(isTapped("arrowright", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
                		rightHeld = true;
                		dragged = true;
                		return true;
                	}
            	}
            	
            	// A press on no control leaves dragged unchanged and falls through to the checks
            	// below.
            	touchHandled = false;
        	}    			
        	
        	// a second finger on a jump arrow
    		{
    			// The action is masked because pointer-down events carry the pointer index in
    			// their upper bits; getX and getY give each pointer's position relative to the
    			// view, not raw screen coordinates.
    			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
    				for(int i=0;i<event.getPointerCount();i++) {
                    	if(this.isTapped("arrowup", new Point( (int) event.getX(i), (int) event.getY(i)))) {
                    		GameState.jumpRequested = true;
                    		dragged = true;
                    		return true;
                    	}
                    	if(this.isTapped("arrowup2", new Point( (int) event.getX(i), (int) event.getY(i)))) {
                    		GameState.jumpRequested = true;
                    		dragged = true;
                    		return true;
                    	}                    	
    				}
    			}
    		}
        		
        	// Lifting the finger always releases both run arrows.
        	if(event.getAction() == MotionEvent.ACTION_UP) {
        		leftHeld = false;
        		rightHeld = false;
        		
        		if(dragged) {
        			dragged = false;
        			return true;
        		}
        		
        		// two taps within 0.8 s
        		if((System.nanoTime()-lastTapNanos) < 800000000 && lastTapNanos != 0) {
        			if(doubleTapEnabled)
        				doubleTapPending = true;
        			lastTapNanos = 0;
        		}
        		else
        			lastTapNanos = System.nanoTime();
        	}    			
        	
        	if(event.getAction() == MotionEvent.ACTION_MOVE) {
        		
        		// Moving more than 20 pixels on either axis from the touch-down point makes the
        		// gesture a drag.
        		if(Math.abs(event.getRawX()-touchDownX) > 20 || Math.abs(event.getRawY()-touchDownY) > 20) dragged = true;
        		
            	if(!GameState.tiltControl) {
            		// Sliding a finger onto or off a run arrow updates the held flags during the
            		// move.
            		if(isTapped("arrowleft", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
                		leftHeld = true;
                		dragged = true;
            			return true;
            		} else
            			leftHeld = false;
            		
                	if(isTapped("arrowright", new Point( (int) event.getRawX(),  (int) event.getRawY()))) {
                		rightHeld = true;
                		dragged = true;
                		return true;
                	} else
            			rightHeld = false;
            	}
        		
            	// A drag swaps cards only in the overview and only while double taps are enabled,
            	// but it is consumed either way.
            	if(dragged) {
            		if (GameState.zoomedOut) {
            			if(doubleTapEnabled) {
            				swapCardsOnDrag(touchDownX,touchDownY,(int) event.getRawX(),(int) event.getRawY());
            			}
                	}
            		return true;
            	}
        	}
		
        return false;
        }
    }

    /**
     * Set by a double tap in onTouch and by init; update clears it as it switches views.
     */
    boolean doubleTapPending = false;
    long lastTapNanos = 0;
    
    /**
     * Queued stage popups shown by update once countdown reaches 0.
     */
    private boolean pendingStage5 = false;
    private boolean pendingStage6 = false;
    private boolean pendingStage7 = false;
    
    /**
     * Set in loadLevelSprites from the security frame furniture and shown with info popup 5.
     */
    Sprite securityFrameA = null;
    Sprite securityFrameB = null;
    Sprite securityFrameC = null;
    
    @Override
    public final void refresh() {
    }
    
    @Override
    public final void update() {
    	// When GameState.licensed is false, nextScreen is set to 2 on every tick.
    	if(!GameState.licensed) GameState.nextScreen = 2;
    	
    	if(!Sound.enabled)
    		Sound.stop();	    	
    	
    	this.countdown--;
    	if(countdown <= 0) countdown = 0;
    	
    	// Each restore is applied once, then its flag is cleared.
    	if(restoreOffsetPending) {
    		restoreOffsetPending = false;
    		offsetX = restoreOffsetX;
    		offsetY = restoreOffsetY;
    	}
    	
    	if(restoreScalePending) {
    		restoreScalePending = false;
    		zoom = zoomBackScale;
    	}
    	
    	if(GameState.backPressed) {
    		GameState.backPressed = false;
    		GameState.nextScreen = 2;
    	}
    	
    	// zoomedIn is true in the overview, where every control is hidden.
    	if(!this.zoomedIn) {
    		// Run arrows show by default; holding left shows the right-hand jump arrow in place of
    		// the right run arrow, and holding right shows the left-hand jump arrow in place of
    		// the left one.
    		if(!GameState.tiltControl) {
            	getSprite("arrowup").paint.setAlpha(0);
            	getSprite("arrowright").paint.setAlpha(255);
            	
            	getSprite("arrowup2").paint.setAlpha(0);
            	getSprite("arrowleft").paint.setAlpha(255);            	
            	
            	if(this.leftHeld) {
                	getSprite("arrowup").paint.setAlpha(255);
                	getSprite("arrowright").paint.setAlpha(0);            		
            	}
            	
            	if(this.rightHeld) {
                	getSprite("arrowup2").paint.setAlpha(255);
                	getSprite("arrowleft").paint.setAlpha(0);            		
            	}
    		} else {
            	getSprite("arrowup").paint.setAlpha(255);
            	getSprite("arrowup2").paint.setAlpha(255);            	
    		}
    	} else {
        	getSprite("arrowup").paint.setAlpha(0);
        	getSprite("arrowup2").paint.setAlpha(0);
        	
        	// Run arrow sprites exist only without tilt control, so they are touched only then.
        	if(!GameState.tiltControl) {
            	getSprite("arrowleft").paint.setAlpha(0);
            	getSprite("arrowright").paint.setAlpha(0);            		
        	}
    	}
    	
    	// Each queued lift label gets a new ChoiceAction on the first lift with that label in
    	// row-major order; the labelled break leaves all three loops at the first match.
    	for(int i=0;i<pendingLifts.size();i++) {
    		ChoiceAction ca = new ChoiceAction();
    		
    		String target = (String)pendingLifts.get(i);
    		String lid = "";
    		
    		// sprite key of the first lift with this id
    		search:
    		for(int y=0;y<level.rows.size();y++) {
        		for(int x=0;x<((Row)level.rows.get(y)).scenes.size();x++) {
        			Scene s = (Scene)((Row)level.rows.get(y)).scenes.get(x);
        		
        	    	for(int j=0;j<s.lifts.size();j++) {
        	    		if(((Lift)s.lifts.get(j)).label.equals(target)) {
                			lid = "lift"+j+y+x;
                			break search;
        	    		}
        	    	}
        		}
    		}
    		
    		ca.setup(this.getSprite(lid), this.getSprite("avatar"), (String)pendingLifts.get(i), this.findLiftDirection((String)pendingLifts.get(i)),level);
    		ca.enter(this);
    	}
    	
    	// Clearing after the loop makes each queued label handled once.
    	pendingLifts.clear();
    	
    	if(doubleTapPending) {
    		doubleTapPending = false;
    		
    		if(!GameState.zoomedOut) {
    			// Switching to the overview at stage 4 queues info popup 5, which enables card
    			// moving.
    			if(stage == 4)
    				pendingStage5 = true;
    			
				zoomBackOffsetX = offsetX;
				zoomBackOffsetY = offsetY;    			
    			
    			GameState.zoomedOut = true;

    			SceneBase.filterEnabled = true;
    			
    			zoomedIn = true;
    			
    			// Music stops here and zoomState becomes 1; the menu track is started further down
    			// when none is playing.
    			if(zoomState != 1) {
    				Sound.stopMusic();
    				zoomState = 1;
    			}
    			
    			// zoom out so that the whole grid fits on the screen, centred
    			switch(Screen.width) {
    			case 480:
        			if(level.columnCount == 3 || level.rowCount == 3)  {
        				zoom = 0.35;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			}
        			else {
        				zoom = 0.5;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			}
    				break;
    			case 800:
        			if(level.columnCount == 3 || level.rowCount == 3)  {
        				zoom = 0.4;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			}
        			else {
        				zoom = 0.55;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			}
    				break;    				
    			// Any other width uses the same zoom values as an 800-wide screen.
    			default:
        			if(level.columnCount == 3 || level.rowCount == 3)  {
        				zoom = 0.4;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			}
        			else {
        				zoom = 0.55;
        				offsetX = (int) ((Screen.width-(level.columnCount*level.tileWidth+(level.columnCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        				offsetY = (int) ((Screen.height-(level.rowCount*level.tileHeight+(level.rowCount+1)*level.tileSpacing)*zoom)/2.0/zoom);
        			} 
    				break;    				
    			}    			
    		}
    		else {
    			// The first return from the overview shows info popup 2 and moves stage to 2.
    			if(stage == 1) {
        			InfoAction view = new InfoAction();
        			view.setLevel(2);
        			view.enter(this);
        			stage++;
    			}
    			
    			// Returning at stage 100, after a card has been dragged, queues info popup 7.
    			if(stage == 100) pendingStage7 = true;
    			GameState.zoomedOut = false;
    			SceneBase.filterEnabled = false;
    			zoomedIn = false;
    			
    			// Play view always runs at zoom 1 from the offsets saved on the way out.
    			zoom = 1.0;
    			offsetX = zoomBackOffsetX;
    			offsetY = zoomBackOffsetY;
    			
				Sound.stopMusic();
				zoomState = 2;
    		}
    	}
    	
    	// The else-if chain shows at most one popup per update, in the order 3, 4, 5, 6, 7; each
    	// waits until the scene is not paused and countdown is 0.
    	if(pendingStage3 && !this.paused && countdown == 0) {
    		pendingStage3 = false;
			InfoAction view = new InfoAction();
			view.setLevel(3);
			view.enter(this);    		
    		stage++;
    	} else if(pendingStage4 && !this.paused && countdown == 0) {
    		pendingStage4 = false;    		
			InfoAction view = new InfoAction();
			view.setLevel(4);
			view.enter(this);
    	} else if(pendingStage5 && !this.paused && countdown == 0) {
    		pendingStage5 = false;
			InfoAction view = new InfoAction();
			view.setLevel(5);
			view.enter(this);
			stage++;
			
			// Popup 5 also reveals the move hint and the three security frames.
			getSprite("move").paint.setAlpha(255);
			securityFrameA.paint.setAlpha(255);
			securityFrameB.paint.setAlpha(255);
			securityFrameC.paint.setAlpha(255);
    	} else if(pendingStage6 && !this.paused && countdown == 0) {
    		pendingStage6 = false;    		
			InfoAction view = new InfoAction();
			view.setLevel(6);
			view.enter(this);
    	} else if(pendingStage7 && !this.paused && countdown == 0) {
    		pendingStage7 = false;   
			InfoAction view = new InfoAction();
			view.setLevel(7);
			view.enter(this);
    	}
    	
    	// These checks run on every update, so whenever the matching track reference is null, the
    	// music for the current view is started again.
    	if(zoomState == 1 && Sound.menuMusic == null) {
    		Sound.stopMusic();
    		Sound.playMenuMusic();
    	}
    	
    	if(zoomState == 2 && Sound.gameMusic == null) {
    		Sound.stopMusic();
    		Sound.playGameMusic();
    	}
    }
}
