/*
 * Runs one level of a sliding-card game. The level grid is a list of rows of cells, and each cell
 * can hold walls, furniture, collectables, lifts, exits and the avatar; in the zoomed-out view the
 * player slides a card into the empty neighbouring cell. init picks the level and skin from
 * GameState, loads the bitmaps, builds every sprite keyed by kind, index, row and column, and sets
 * ready last. onTouch only records taps, double taps and drags in fields; update applies a pending
 * zoom change, and refresh acts on everything else each frame, including hints, controls, score
 * and stars, the end popup and card moves. Level choice, progress and scores pass through
 * GameState statics.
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
import com.zaldaren.game.action.ProgressAction;
import com.zaldaren.game.action.ResultAction;
import com.zaldaren.game.action.StarsAction;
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
import java.util.HashMap;

public final class PuzzleScene extends SceneBase {
    /**
     * One clip path per cell in row-major order, rebuilt by loadLevelSprites; it is static, so it
     * holds the paths of the last scene built.
     */
    public static ArrayList clipPaths = null;
    /**
     * Screen x of the last cell found under a drag start by tryMoveCard; it is -1 until the first
     * hit.
     */
    public static int lastHitCellX = -1;
    /**
     * Best stored score for the current stage, read from the room's score array in init. It sets
     * the best-score stars and the best-score text on the end popup.
     */
    public static int bestScore = 500;
    /**
     * Index of the level being played. init derives it from GameState and wraps values of 30 or
     * more to 0 unless it is 100; the next-level button replaces it with nextLevelIndex().
     */
    public static int levelNumber = 0;
    static int levelCounter = 0;
    /**
     * Copy of levelNumber kept by init, so that a restart (restartLevel true) replays the same
     * level.
     */
    static int savedLevel = 0;
    /**
     * One-shot flag, read and cleared by init.
     */
    public static boolean restartLevel = false;
    /**
     * Repeating wall shaders keyed by image name. Because the map is static, a shader built for
     * one name is reused by every later wall with that image, in this scene and in later ones.
     */
    private static HashMap shaderCache = new HashMap();
    /**
     * Grid, tile size, spacing, scores and background of the level, loaded by LevelLoader in init.
     */
    LevelData level = null;
    /**
     * Skin data from SkinLoader: the stopped, flying and frame images the avatar bitmaps are built
     * from.
     */
    Level character = null;
    /**
     * Raw screen point of the last ACTION_DOWN, which becomes the drag start point.
     */
    int touchDownX = 0;
    int touchDownY = 0;
    /**
     * Copies the inherited offsets at construction; refresh puts them back when restoreOffset is
     * set.
     */
    int savedOffsetX = offsetX;
    int savedOffsetY = offsetY;
    /**
     * Offsets saved by update just before zooming out and restored when zooming back in.
     */
    int unzoomedOffsetX = 0;
    int unzoomedOffsetY = 0;
    double savedZoom = 0;
    /**
     * One-shot flags read by refresh to put back savedOffsetX/Y and savedZoom.
     */
    boolean restoreOffset = false;
    boolean restoreZoom = false;
    /**
     * Bitmap scale factor set in init: 0.5 for a 480-pixel-wide screen and 0.75 otherwise. Every
     * scaled load and every scaled popup offset uses it.
     */
    float scale = 0;
    /**
     * Set when a touch is used by a button or turns into a drag, so that the following ACTION_UP
     * is not counted as a tap.
     */
    private boolean touchConsumed = false;
    /**
     * While true, onTouch ignores every event and tryMoveCard moves nothing.
     */
    public boolean inputLocked = false;
    /**
     * collectableCount counts the collectable sprites built by loadLevelSprites.
     */
    public int collectableCount = 0;
    public int collectedCount = 0;
    /**
     * Gates both the double-tap zoom toggle and the card moves made by drags.
     */
    public boolean interactionEnabled = true;
    /**
     * System.nanoTime() of a single tap still waiting for a second one, or 0 when none is waiting.
     */
    long lastTapNanos = 0;
    /**
     * Set by a double tap and at the end of init; update consumes it and toggles the zoom.
     */
    boolean zoomPending = false;
    int[][] levelTable = {{0, 1, 2, 3, 4}, {6, 7, 8, 9, 10}, {12, 13, 14, 15, 16}, {18, 19, 20, 21, 22}, {24, 25, 26, 27, 28}};

    /**
     * Offsets of the exit animation sprite from its exit, indexed by characterIndex (0 to 9, ten
     * entries each) and multiplied by scale in loadLevelSprites.
     */
    int[] exitOffsetX = {42, 0, 29, 0, 0, 42, 0, 29, 0, 0};
    int[] exitOffsetY = {83, 37, 23, 54, 0, 83, 37, 23, 54, 0};

    /**
     * Skin index from init's skins table. It selects the skin, skinPrefix, roomType, the exit
     * offsets and the cell background.
     */
    int characterIndex = 2;
    /**
     * Starts at level.maxScore and drops on each refresh while the level runs, never below 1.
     */
    public double score = 0;
    public boolean movingLeft = false;
    public boolean movingRight = false;
    String skinPrefix = "";
    /**
     * score / level.maxScore, recomputed on each refresh during play; it drives the three star
     * sprites.
     */
    public double starRatio = 0;
    /**
     * levelNumber % 6, the slot of this level in the room's score array.
     */
    public int stageIndex = 0;
    /**
     * A value from 1 to 5 chosen from characterIndex in init; it picks the progress and score
     * arrays in GameState.
     */
    public int roomType = 0;
    /**
     * Read by refresh to switch from draining the score to showing whole stars.
     */
    public boolean levelComplete = false;
    /**
     * Holds isGroupComplete() as it was at init. Later, !allSlotsFilled && isGroupComplete() means
     * the room's five progress slots were completed while this scene was open.
     */
    public boolean allSlotsFilled = false;
    /**
     * A value of 1 asks refresh for menu music and 2 asks for game music.
     */
    public int menuState = 0;
    /**
     * True while the zoomed-out view is active; refresh hides the arrow controls then.
     */
    boolean zoomed = false;
    /**
     * Number of refreshes left before the avatar is made visible again; refresh counts it down.
     */
    private int avatarShowCountdown = 0;
    /**
     * Drag state. The start point is the touch-down point, and dragStartMillis is restamped by
     * every ACTION_MOVE that goes beyond 12 pixels.
     */
    boolean dragPending = false;
    int dragStartX = 0;
    int dragStartY = 0;
    long dragStartMillis = 0;
    /**
     * Start of the four-minute hint timer, reset whenever the hint is dismissed.
     */
    long hintTimerStart = System.currentTimeMillis();
    boolean hintShown = false;
    boolean hintDismissed = false;
    boolean hintAccepted = false;

    // outline of a cell with cut corners, used to clip the sprites of that cell
    private Path createClippingPath(Scene scene) {
        // Both cuts come to 4% of the tile width, because cutH = (w / h) * 0.04h = 0.04w. For a
        // 400 x 300 tile, cut = 16 and cutH = 16, so each corner is a 45-degree bevel. The path
        // has eight vertices, starting just right of the top-left corner.
        Path clip = new Path();
        float left = scene.pixelX;
        float top = scene.pixelY;
        float right = scene.pixelX + level.tileWidth;
        float bottom = scene.pixelY + level.tileHeight;
        float aspectRatio = level.tileWidth / (float) level.tileHeight;
        float cut = 0.04f * level.tileWidth;
        float cutH = aspectRatio * (level.tileHeight * 0.04f);
        clip.moveTo(left + cut, top);
        clip.lineTo(right - cut, top);
        clip.lineTo(right, top + cutH);
        clip.lineTo(right, bottom - cutH);
        clip.lineTo(right - cut, bottom);
        clip.lineTo(left + cut, bottom);
        clip.lineTo(left, bottom - cutH);
        clip.lineTo(left, top + cutH);
        return clip;
    }

    // swaps the card under the start point with the empty card under the end point, if they are neighbours
    private void tryMoveCard(int startX, int startY, int endX, int endY) {
        // Hit-tests both points against every cell in screen space, at (pixelX + offsetX) * zoom,
        // using a box one tile plus one spacing wide and high, inclusive on every edge. Where
        // boxes touch, the later cell in row-major order wins. For pixelX 10, offsetX 20,
        // tileWidth 400, spacing 10 and zoom 0.5, the box runs from x 15 to x 220.
        int originRow = -1;
        int originCol = -1;
        int destRow = -1;
        int destCol = -1;
        Scene originScene = null;
        Scene targetScene = null;
        for (int row = 0; row < level.rows.size(); ++row) {
            for (int col = 0; col < ((Row) level.rows.get(row)).scenes.size(); ++col) {
                Scene scene = (Scene) ((Row) level.rows.get(row)).scenes.get(col);
                int sceneX = (int) (scene.pixelX * zoom + offsetX * zoom);
                int sceneY = (int) (scene.pixelY * zoom + offsetY * zoom);
                int sceneW = (int) ((level.tileWidth + level.tileSpacing) * zoom);
                int sceneH = (int) ((level.tileHeight + level.tileSpacing) * zoom);
                if (startX >= sceneX && startX <= sceneX + sceneW && startY >= sceneY && startY <= sceneY + sceneH) {
                    originScene = scene;
                    originRow = row;
                    originCol = col;
                    lastHitCellX = sceneX;
                }
                if (endX >= sceneX && endX <= sceneX + sceneW && endY >= sceneY && endY <= sceneY + sceneH) {
                    destRow = row;
                    destCol = col;
                    targetScene = scene;
                }
            }
        }
        // Only a card dropped on a different cell that is empty can move.
        if (originScene != null && targetScene != null && targetScene.empty && originScene != targetScene) {
            // dirX and dirY become the pixel step from origin to target: plus or minus one tile
            // plus one spacing, or 0 on an axis where both cells line up.
            int dirX = 0;
            int dirY = 0;
            if (originScene.pixelX > targetScene.pixelX) {
                dirX = -level.tileWidth - level.tileSpacing;
            }
            if (originScene.pixelX < targetScene.pixelX) {
                dirX = level.tileWidth + level.tileSpacing;
            }
            if (originScene.pixelY > targetScene.pixelY) {
                dirY = -level.tileHeight - level.tileSpacing;
            }
            if (originScene.pixelY < targetScene.pixelY) {
                dirY = level.tileHeight + level.tileSpacing;
            }
            // Accepts only orthogonal neighbours. A diagonal makes both steps nonzero, and the
            // distance limits (one tile plus spacing, with 1 pixel of slack) reject cells two
            // apart. With tileWidth 400 and spacing 10, cells at x 10 and x 420 pass, while cells
            // at x 10 and x 830 do not.
            if ((dirX == 0 || dirY == 0) && Math.abs(originScene.pixelX - targetScene.pixelX) <= level.tileWidth + level.tileSpacing + 1 && Math.abs(originScene.pixelY - targetScene.pixelY) <= level.tileHeight + level.tileSpacing + 1 && !inputLocked) {
                Sound.play("card_move");
                // Each sprite of the moving card is re-keyed from the origin row and column to the
                // neighbour's, so later lookups by kind, index, row and column still find it. The
                // sprite and the step are then given to a new ProgressAction registered on this
                // scene. Walls, furniture, collectables, lifts with their l and r parts, and exits
                // all follow this pattern.
                for (int i = 0; i < originScene.polygons.size(); ++i) {
                    Sprite wallSprite = getSprite("wall" + i + originRow + originCol);
                    sprites.remove("wall" + i + originRow + originCol);
                    // newRow and newCol shift by exactly one toward the target; for example, dirY
                    // < 0 from row 2 gives row 1.
                    int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    int newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("wall" + i + newRow + newCol, wallSprite);
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, wallSprite);
                    pa.enter(this);
                }
                for (int i = 0; i < originScene.furniture.size(); ++i) {
                    Sprite furSprite = getSprite("fur" + i + originRow + originCol);
                    sprites.remove("fur" + i + originRow + originCol);
                    int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    int newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("fur" + i + newRow + newCol, furSprite);
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, furSprite);
                    pa.enter(this);
                }
                for (int i = 0; i < originScene.collectables.size(); ++i) {
                    Sprite colSprite = getSprite("col" + i + originRow + originCol);
                    sprites.remove("col" + i + originRow + originCol);
                    int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    int newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("col" + i + newRow + newCol, colSprite);
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, colSprite);
                    pa.enter(this);
                }
                for (int i = 0; i < originScene.lifts.size(); ++i) {
                    Sprite liftSprite = getSprite("lift" + i + originRow + originCol);
                    sprites.remove("lift" + i + originRow + originCol);
                    int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    int newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("lift" + i + newRow + newCol, liftSprite);
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, liftSprite);
                    pa.enter(this);
                    Sprite liftLeft = getSprite("lift" + i + originRow + originCol + "l");
                    sprites.remove("lift" + i + originRow + originCol + "l");
                    newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("lift" + i + newRow + newCol + "l", liftLeft);
                    ProgressAction pa_l = new ProgressAction();
                    pa_l.setup(dirX, dirY, liftLeft);
                    pa_l.enter(this);
                    Sprite liftRight = getSprite("lift" + i + originRow + originCol + "r");
                    sprites.remove("lift" + i + originRow + originCol + "r");
                    newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("lift" + i + newRow + newCol + "r", liftRight);
                    ProgressAction pa_r = new ProgressAction();
                    pa_r.setup(dirX, dirY, liftRight);
                    pa_r.enter(this);
                }
                for (int i = 0; i < originScene.exits.size(); ++i) {
                    Sprite exitSprite = getSprite("exit" + i + originRow + originCol);
                    Sprite exitAnim = getSprite("exit_anim" + i + originRow + originCol);
                    sprites.remove("exit" + i + originRow + originCol);
                    sprites.remove("exit_anim" + i + originRow + originCol);
                    int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                    int newCol = originCol + (dirX > 0 ? 1 : 0) - (dirX < 0 ? 1 : 0);
                    sprites.put("exit" + i + newRow + newCol, exitSprite);
                    sprites.put("exit_anim" + i + newRow + newCol, exitAnim);
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, exitSprite);
                    pa.enter(this);
                    ProgressAction pa2 = new ProgressAction();
                    pa2.setup(dirX, dirY, exitAnim);
                    pa2.enter(this);
                }
                // The avatar sprite has one fixed key, so it is not re-keyed; it only gets the
                // same step as the card that holds it.
                if (originScene.avatar != null) {
                    Sprite avatar = getSprite("avatar");
                    ProgressAction pa = new ProgressAction();
                    pa.setup(dirX, dirY, avatar);
                    pa.enter(this);
                }
                // This gives the same new cell as the loops above: when dirX < 0, newCol stays
                // originCol and the key uses newCol - 1. The empty target has no scenebg sprite,
                // because loadLevelSprites creates one only for non-empty cells, so this put
                // replaces nothing.
                Sprite sceneBg = getSprite("scenebg" + originRow + originCol);
                sprites.remove("scenebg" + originRow + originCol);
                int newRow = originRow + (dirY > 0 ? 1 : 0) - (dirY < 0 ? 1 : 0);
                int newCol = originCol + (dirX > 0 ? 1 : 0);
                sprites.put("scenebg" + newRow + (dirX < 0 ? newCol - 1 : newCol), sceneBg);
                ProgressAction pa = new ProgressAction();
                pa.setup(dirX, dirY, sceneBg);
                pa.enter(this);
                ((Row) level.rows.get(originRow)).scenes.set(originCol, targetScene);
                ((Row) level.rows.get(destRow)).scenes.set(destCol, originScene);
                updateCellPositions();
            }
        }
    }

    /**
     * Renders one wall polygon into its own bitmap, the size of the polygon's bounding box, filled
     * with the image tiled by a cached repeating shader, and registers it as a world sprite
     * clipped to its cell. The polygon needs at least one node and a box of nonzero width and
     * height, since Bitmap.createBitmap rejects zero sizes.
     */
    private void addWallSprite(Polygon polygon, String imageName, String spriteName, Scene parentScene) {
        Rect bounds = new Rect();
        bounds.left = Integer.MAX_VALUE;
        bounds.top = Integer.MAX_VALUE;
        bounds.right = 0;
        bounds.bottom = 0;
        int pointIdx = 0;
        // Builds the bounding box from the nodes, rounding each coordinate. Nodes (20,30),
        // (120,30) and (120,80) give left 20, top 30, right 120 and bottom 80, which makes a 100 x
        // 50 bitmap.
        while (polygon.nodes.size() > pointIdx) {
            if (((PointF) polygon.nodes.get(pointIdx)).x > bounds.right) {
                bounds.right = Math.round(((PointF) polygon.nodes.get(pointIdx)).x);
            }
            if (((PointF) polygon.nodes.get(pointIdx)).x < bounds.left) {
                bounds.left = Math.round(((PointF) polygon.nodes.get(pointIdx)).x);
            }
            if (((PointF) polygon.nodes.get(pointIdx)).y > bounds.bottom) {
                bounds.bottom = Math.round(((PointF) polygon.nodes.get(pointIdx)).y);
            }
            if (((PointF) polygon.nodes.get(pointIdx)).y < bounds.top) {
                bounds.top = Math.round(((PointF) polygon.nodes.get(pointIdx)).y);
            }
            ++pointIdx;
        }
        Bitmap wallBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
        // The shader is created on the first use of an image name and taken from the static cache
        // after that.
        if (shaderCache.get(imageName) == null) {
            BitmapShader shader = new BitmapShader(this.getBitmap(imageName), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            shaderCache.put(imageName, shader);
        }
        Paint shaderPaint = new Paint();
        shaderPaint.setShader((Shader) shaderCache.get(imageName));
        shaderPaint.setFilterBitmap(true);
        shaderPaint.setAntiAlias(true);
        shaderPaint.setStyle(Paint.Style.FILL);
        shaderPaint.setDither(false);
        Canvas wallCanvas = new Canvas(wallBitmap);
        Path wallPath = new Path();
        Frame wallFrame = new Frame();
        // Vertices are shifted by the box's top-left so the polygon starts at (0,0) in the bitmap;
        // the example above draws (0,0), (100,0), (100,50). The Frame gets the same outline,
        // closed by repeating the first point at the end.
        wallPath.moveTo(((PointF) polygon.nodes.get(0)).x - bounds.left, ((PointF) polygon.nodes.get(0)).y - bounds.top);
        wallFrame.addPoint(Math.round(((PointF) polygon.nodes.get(0)).x - bounds.left), Math.round(((PointF) polygon.nodes.get(0)).y - bounds.top));
        for (int vi = 1; vi < polygon.nodes.size(); ++vi) {
            wallPath.lineTo(((PointF) polygon.nodes.get(vi)).x - bounds.left, ((PointF) polygon.nodes.get(vi)).y - bounds.top);
            wallFrame.addPoint(Math.round(((PointF) polygon.nodes.get(vi)).x - bounds.left), Math.round(((PointF) polygon.nodes.get(vi)).y - bounds.top));
        }
        wallCanvas.drawPath(wallPath, shaderPaint);
        wallFrame.addPoint(Math.round(((PointF) polygon.nodes.get(0)).x - bounds.left), Math.round(((PointF) polygon.nodes.get(0)).y - bounds.top));
        bitmaps.put(spriteName, wallBitmap);
        frames.put(spriteName, wallFrame);
        // The sprite sits at the box's top-left plus the cell's pixel origin, so it draws where
        // the polygon lies in the world. Its sceneKey is the product of the cell's pixel
        // coordinates, as for the other cell sprites.
        addSprite(spriteName, spriteName, "bitmap_paint", spriteName, new Point(bounds.left + parentScene.pixelX, bounds.top + parentScene.pixelY), 10, 1);
        getSprite(spriteName).inWorld = true;
        getSprite(spriteName).clipPath = createClippingPath(parentScene);
        getSprite(spriteName).sceneKey = parentScene.pixelX * parentScene.pixelY;
    }

    // replaces a bitmap with its horizontal mirror image
    private void mirrorSprite(String spriteName) {
        // scale(-1, 1) maps x to -x, so drawing at -width puts the flipped pixels back into
        // 0..width. The old bitmap is removed from the map before it is recycled, and the mirror
        // image replaces it under the same key.
        Bitmap original = this.getBitmap(spriteName);
        Bitmap mirrored = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas mirrorCanvas = new Canvas(mirrored);
        mirrorCanvas.scale(-1.0f, 1.0f);
        mirrorCanvas.drawBitmap(this.getBitmap(spriteName), -mirrored.getWidth(), 0, this.getPaint("bitmap_paint"));
        Bitmap oldBitmap = this.getBitmap(spriteName);
        bitmaps.remove(spriteName);
        oldBitmap.recycle();
        bitmaps.put(spriteName, mirrored);
    }

    // finds a lift by its name and returns its direction
    private String findLiftDirection(String liftName) {
        // Scans cells in row-major order and returns the target of the first lift whose label
        // matches, or an empty string when no lift has that label.
        for (int rowIdx = 0; rowIdx < level.rows.size(); ++rowIdx) {
            for (int colIdx = 0; colIdx < ((Row) level.rows.get(rowIdx)).scenes.size(); ++colIdx) {
                Scene scene = (Scene) ((Row) level.rows.get(rowIdx)).scenes.get(colIdx);
                for (int liftIdx = 0; liftIdx < scene.lifts.size(); ++liftIdx) {
                    if (((Lift) scene.lifts.get(liftIdx)).label.equals(liftName)) {
                        return ((Lift) scene.lifts.get(liftIdx)).target;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Lays the cells out on a grid, with one spacing before the first cell and one between cells:
     * pixelX = spacing + col * (tileWidth + spacing). With tileWidth 400 and spacing 10, column 2
     * starts at 10 + 2 * 410 = 830. It also stores in the level the row and column of the cell
     * that holds the avatar.
     */
    private void updateCellPositions() {
        int rowIdx = 0;
        while (level.rows.size() > rowIdx) {
            Row row = (Row) level.rows.get(rowIdx);
            int colIdx = 0;
            while (row.scenes.size() > colIdx) {
                Scene scene = (Scene) row.scenes.get(colIdx);
                scene.rowIndex = rowIdx;
                scene.columnIndex = colIdx;
                scene.pixelX = level.tileSpacing + level.tileWidth * colIdx + level.tileSpacing * colIdx;
                scene.pixelY = level.tileSpacing + level.tileHeight * rowIdx + level.tileSpacing * rowIdx;
                if (scene.avatar != null) {
                    level.avatarColumn = colIdx;
                    level.avatarRow = rowIdx;
                }
                ++colIdx;
            }
            ++rowIdx;
        }
    }

    // returns the index of the level to play next
    private int nextLevelIndex() {
        // Picks the level after this one from the room's progress array. groupIndex = roomType -
        // 1, and the room's levels start at groupIndex * 6.
        int nextIndex;
        int groupIndex = roomType - 1;
        int base = groupIndex * 6;
        // If room 5 was finished during this scene, the result is 0. Any other room finished
        // during this scene leads to the first level of the next room, (groupIndex + 1) * 6.
        if (roomType != 5 || allSlotsFilled || !isGroupComplete()) {
            if (!allSlotsFilled && isGroupComplete()) {
                base = (groupIndex + 1) * 6;
                nextIndex = base;
            } else if (!allSlotsFilled) {
                int[] completionArray = null;
                switch (roomType) {
                    case 1:
                        completionArray = GameState.securityProgress;
                        break;
                    case 2:
                        completionArray = GameState.secretaryProgress;
                        break;
                    case 3:
                        completionArray = GameState.managerProgress;
                        break;
                    case 4:
                        completionArray = GameState.ceoProgress;
                        break;
                    case 5:
                        completionArray = GameState.janitorProgress;
                        break;
                }
                for (int i = 0; i < 5; ++i) {
                    if (completionArray[i] == 0) {
                        nextIndex = base + i;
                        return nextIndex;
                    }
                }
                nextIndex = (groupIndex + 1) * 6;
            } else {
                nextIndex = (roomType == 5 && levelNumber >= 30) ? 0 : levelNumber + 1;
            }
        } else {
            nextIndex = 0;
        }
        return nextIndex;
    }

    /**
     * True when the first five entries of the current room's progress array are all nonzero.
     * roomType must be 1 to 5 for an array to be chosen.
     */
    private boolean isGroupComplete() {
        int[] completionArray = null;
        switch (roomType) {
            case 1:
                completionArray = GameState.securityProgress;
                break;
            case 2:
                completionArray = GameState.secretaryProgress;
                break;
            case 3:
                completionArray = GameState.managerProgress;
                break;
            case 4:
                completionArray = GameState.ceoProgress;
                break;
            case 5:
                completionArray = GameState.janitorProgress;
                break;
        }
        int i = 0;
        while (true) {
            if (i < 5) {
                if (completionArray[i] == 0) {
                    return false;
                }
                ++i;
            } else {
                return true;
            }
        }
    }

    /**
     * Adds up six score entries from each of the five rooms. The text sprite's top sits one third
     * of the way down the end popup, and its x is then set so that the text bitmap, stored under
     * the same name, is centred on the screen.
     */
    private void showFinalScore() {
        int totalScore = 0;
        for (int i = 0; i < 6; ++i) {
            totalScore += GameState.securityScores[i];
            totalScore += GameState.secretaryScores[i];
            totalScore += GameState.managerScores[i];
            totalScore += GameState.ceoScores[i];
            totalScore += GameState.janitorScores[i];
        }
        createTextSprite("final_score", "bitmap_paint", totalScore + "", 24f, new Point((Screen.width - getBitmap("popup_end").getWidth()) / 2, (Screen.height - getBitmap("popup_end").getHeight()) / 2 + ((int) (getBitmap("popup_end").getHeight() * 0.33))), 511, Color.RED, "MarkerFeltThinRegular.ttf");
        getSprite("final_score").position.x = (Screen.width - getBitmap("final_score").getWidth()) / 2;
    }

    /**
     * Builds every per-cell sprite in two passes. The first pass makes the cell clip paths and the
     * avatar. The second adds walls, furniture, collectables, lifts, exits and, for each non-empty
     * cell, a background, each keyed by kind, index, row and column so that tryMoveCard can re-key
     * them.
     */
    private void loadLevelSprites() {
        clipPaths = new ArrayList();
        for (int row = 0; row < level.rows.size(); ++row) {
            for (int col = 0; col < ((Row) level.rows.get(row)).scenes.size(); ++col) {
                Scene scene = (Scene) ((Row) level.rows.get(row)).scenes.get(col);
                clipPaths.add(createClippingPath(scene));
                if (scene.avatar != null) {
                    int avatarX = scene.pixelX + scene.avatar.x;
                    int avatarY = scene.pixelY + scene.avatar.y;
                    // The avatar's frame count, 2 * frames + 5, matches the bitmaps init loads:
                    // avatar1 to avatar5 plus one plain and one mirrored bitmap per skin frame.
                    // With 4 frames that is 13. Its sceneKey of -3 sets it apart from cell
                    // sprites, whose key is a product of pixel coordinates.
                    addSprite("avatar", "avatar1", "bitmap_paint", "avatar1", new Point(avatarX, avatarY), 11, 2 * character.frames.size() + 5);
                    getSprite("avatar").reset();
                    getSprite("avatar").inWorld = true;
                    getSprite("avatar").sceneKey = -3;
                }
            }
        }

        for (int row = 0; row < level.rows.size(); ++row) {
            for (int col = 0; col < ((Row) level.rows.get(row)).scenes.size(); ++col) {
                Scene scene = (Scene) ((Row) level.rows.get(row)).scenes.get(col);
                int wallIdx = 0;
                while (scene.polygons.size() > wallIdx) {
                    Polygon wp = (Polygon) scene.polygons.get(wallIdx);
                    // The image name loses its last four characters before the skin prefix is
                    // added. For example, "wall_grey.png" becomes "security_wall_grey", the key
                    // init loads for that skin.
                    this.addWallSprite(wp,
                            this.skinPrefix +
                                    wp.image.substring(0, wp.image.length() - 4),
                            "wall" + wallIdx + row + col,
                            scene);
                    ++wallIdx;
                }
                int furnitureIdx = 0;
                while (scene.furniture.size() > furnitureIdx) {
                    String furName = this.skinPrefix + ((SpriteState) scene.furniture.get(furnitureIdx)).imagePath;
                    this.loadScaledBitmap(furName, DrawableResolver.getDrawableId(furName), scale);
                    Bitmap mirroredH;
                    Canvas mirrorCanvasH;
                    // A flip value of "h" adds a mirrored copy under furName + "h", and "v" adds a
                    // vertically flipped copy under furName + "v". Because flip equals only one
                    // string, at most one copy is made, and spriteKey ends with the same suffix.
                    if (((SpriteState) scene.furniture.get(furnitureIdx)).flip.equals("h")) {
                        mirroredH =
                                Bitmap.createBitmap(this.getBitmap(furName).getWidth(), this.getBitmap(furName).getHeight(), Bitmap.Config.ARGB_4444);
                        mirrorCanvasH = new Canvas(mirroredH);
                        mirrorCanvasH.scale(-1.0f, 1.0f);
                        mirrorCanvasH.drawBitmap(this.getBitmap(furName), -mirroredH.getWidth(), 0, this.getPaint("bitmap_paint"));
                        bitmaps.put(furName + "h", mirroredH);
                    }
                    if (((SpriteState) scene.furniture.get(furnitureIdx)).flip.equals("v")) {
                        mirroredH =
                                Bitmap.createBitmap(this.getBitmap(furName).getWidth(), this.getBitmap(furName).getHeight(), Bitmap.Config.ARGB_4444);
                        mirrorCanvasH = new Canvas(mirroredH);
                        mirrorCanvasH.scale(1.0f, -1.0f);
                        mirrorCanvasH.drawBitmap(this.getBitmap(furName), 0, -mirroredH.getHeight(), this.getPaint("bitmap_paint"));
                        bitmaps.put(furName + "v", mirroredH);
                    }
                    String spriteKey = furName;
                    if (((SpriteState) scene.furniture.get(furnitureIdx)).flip.equals("h")) {
                        spriteKey = furName + "h";
                    }
                    if (((SpriteState) scene.furniture.get(furnitureIdx)).flip.equals("v")) {
                        spriteKey = spriteKey + "v";
                    }
                    String furEntityKey = "fur" + furnitureIdx + row + col;
                    int furX = Math.round(((SpriteState) scene.furniture.get(furnitureIdx)).x + scene.pixelX);
                    int furY = Math.round(((SpriteState) scene.furniture.get(furnitureIdx)).y + scene.pixelY);
                    this.addSprite(furEntityKey, spriteKey, "bitmap_paint", furName, new Point(furX, furY), 10, 1);
                    this.getSprite("fur" + furnitureIdx + row + col).inWorld = true;
                    this.getSprite("fur" + furnitureIdx + row + col).clipPath = this.createClippingPath(scene);
                    this.getSprite("fur" + furnitureIdx + row + col).sceneKey = scene.pixelX * scene.pixelY;
                    // The sprite's enabled flag copies the item's obstacle flag; collectables and
                    // exits below do the same.
                    this.getSprite("fur" + furnitureIdx + row + col).enabled = ((SpriteState) scene.furniture.get(furnitureIdx)).obstacle;
                    ++furnitureIdx;
                }
                int collectableIdx = 0;
                while (scene.collectables.size() > collectableIdx) {
                    String colBasePath = this.skinPrefix + ((Collectable) scene.collectables.get(collectableIdx)).imagePath;
                    // Each collectable gets two bitmaps, base + "1" from its image and base + "2"
                    // from its collected image, and a two-frame sprite that starts on the first.
                    String uncollectedKey = colBasePath + 1;
                    String collectedKey = colBasePath + 2;
                    this.loadScaledBitmap(uncollectedKey, DrawableResolver.getDrawableId(colBasePath), 1.0, scale);
                    this.loadScaledBitmap(collectedKey, DrawableResolver.getDrawableId(this.skinPrefix +
                            ((Collectable) scene.collectables.get(collectableIdx)).collectedImage), 1.0, scale);
                    String collectableSpriteName = "col" + collectableIdx + row + col;
                    int collectableX = scene.pixelX + ((Collectable) scene.collectables.get(collectableIdx)).x;
                    int collectableY = ((Collectable) scene.collectables.get(collectableIdx)).y + scene.pixelY;
                    this.addSprite(collectableSpriteName, uncollectedKey, "bitmap_paint", uncollectedKey, new Point(collectableX, collectableY), 10, 2);
                    this.getSprite("col" + collectableIdx + row + col).inWorld = true;
                    this.getSprite("col" + collectableIdx + row + col).clipPath = this.createClippingPath(scene);
                    this.getSprite("col" + collectableIdx + row + col).sceneKey = scene.pixelX * scene.pixelY;
                    this.getSprite("col" + collectableIdx + row + col).enabled = ((Collectable) scene.collectables.get(collectableIdx)).obstacle;
                    // Registers an AvatarAction with the sprite and the collectable's sound, then
                    // counts the collectable.
                    AvatarAction aa = new AvatarAction();
                    aa.setup(this.getSprite("col" + collectableIdx + row + col), ((Collectable) scene.collectables.get(collectableIdx)).sound);
                    aa.enter(this);
                    this.collectableCount++;
                    ++collectableIdx;
                }
                int liftIdx = 0;
                while (scene.lifts.size() > liftIdx) {
                    String resourceName = ((Lift) scene.lifts.get(liftIdx)).image;
                    // The lift body is loaded from a fixed drawable at a factor of 1.65, and its l
                    // and r parts at 1.0.
                    this.loadScaledBitmap(resourceName, R.drawable.lift_1, 1.65f, scale);
                    String liftSpriteName = "lift" + liftIdx + row + col;
                    int screenX = (int) (scene.pixelX + ((Lift) scene.lifts.get(liftIdx)).posX);
                    int screenY = (int) (scene.pixelY + ((Lift) scene.lifts.get(liftIdx)).posY);
                    this.addSprite(liftSpriteName, resourceName, "bitmap_paint", resourceName, new Point(screenX, screenY), 10, 1);
                    this.getSprite("lift" + liftIdx + row + col).inWorld = true;
                    this.loadScaledBitmap(resourceName + "l", R.drawable.lift_1l, 1.0, scale);
                    String leftLiftSpriteName = "lift" + liftIdx + row + col + "l";
                    String leftResourceName = resourceName + "l";
                    int leftScreenX = (int) (scene.pixelX + ((Lift) scene.lifts.get(liftIdx)).posX);
                    // The left part is bottom-aligned with the body: if the body is 120 pixels
                    // high and the part is 80, the part starts 40 pixels lower. The right part
                    // follows the same rule and starts one left-part width further right.
                    int leftScreenY = (int) (scene.pixelY + ((Lift) scene.lifts.get(liftIdx)).posY +
                            (this.getBitmap(resourceName).getHeight() - this.getBitmap(resourceName + "l").getHeight()));
                    this.addSprite(leftLiftSpriteName, leftResourceName, "bitmap_paint", leftResourceName, new Point(leftScreenX, leftScreenY), 10, 1);
                    this.getSprite("lift" + liftIdx + row + col + "l").inWorld = true;
                    this.getSprite("lift" + liftIdx + row + col + "l").clipPath = this.createClippingPath(scene);
                    this.getSprite("lift" + liftIdx + row + col + "l").sceneKey = scene.pixelX * scene.pixelY;
                    this.loadScaledBitmap(resourceName + "r", R.drawable.lift_1r, 1.0, scale);
                    String rightLiftSpriteName = "lift" + liftIdx + row + col + "r";
                    String rightResourceName = resourceName + "r";
                    int rightScreenX = (int) (scene.pixelX + ((Lift) scene.lifts.get(liftIdx)).posX + this.getBitmap(resourceName + "l").getWidth());
                    int rightScreenY = (int) (scene.pixelY + ((Lift) scene.lifts.get(liftIdx)).posY +
                            (this.getBitmap(resourceName).getHeight() - this.getBitmap(resourceName + "r").getHeight()));
                    this.addSprite(rightLiftSpriteName, rightResourceName, "bitmap_paint", rightResourceName, new Point(rightScreenX, rightScreenY), 10, 1);
                    this.getSprite("lift" + liftIdx + row + col + "r").inWorld = true;
                    this.getSprite("lift" + liftIdx + row + col + "r").clipPath = this.createClippingPath(scene);
                    this.getSprite("lift" + liftIdx + row + col + "r").sceneKey = scene.pixelX * scene.pixelY;
                    // Registers a ChoiceAction with the lift body sprite, the avatar sprite, the
                    // lift's label and target, and the level. The avatar sprite comes from the
                    // first pass, which creates it when a cell holds an avatar.
                    ChoiceAction ca = new ChoiceAction();
                    ca.setup(this.getSprite("lift" + liftIdx + row + col), this.getSprite("avatar"), ((Lift) scene.lifts.get(liftIdx)).label, ((Lift) scene.lifts.get(liftIdx)).target,
                            level);
                    ca.enter(this);
                    ++liftIdx;
                }
                int exitIdx = 0;
                while (scene.exits.size() > exitIdx) {
                    String basePath = this.skinPrefix + ((Exit) scene.exits.get(exitIdx)).imagePath;
                    this.loadScaledBitmap(basePath, DrawableResolver.getDrawableId(basePath), 1.0, scale);
                    String exitSpriteName = "exit" + exitIdx + row + col;
                    int exitFinalX = scene.pixelX + ((Exit) scene.exits.get(exitIdx)).x;
                    int exitFinalY = ((Exit) scene.exits.get(exitIdx)).y + scene.pixelY;
                    this.addSprite(exitSpriteName, basePath, "bitmap_paint", basePath, new Point(exitFinalX, exitFinalY), 10, 1);
                    this.getSprite("exit" + exitIdx + row + col).inWorld = true;
                    this.getSprite("exit" + exitIdx + row + col).clipPath = this.createClippingPath(scene);
                    this.getSprite("exit" + exitIdx + row + col).sceneKey = scene.pixelX * scene.pixelY;
                    this.getSprite("exit" + exitIdx + row + col).enabled = ((Exit) scene.exits.get(exitIdx)).obstacle;
                    // Animation frames are named animation + "_" + n for n from 1 to frames, and
                    // the animation sprite starts on frame 1.
                    basePath = ((Exit) scene.exits.get(exitIdx)).animation + "_";
                    for (int animFrame = 1; animFrame <= ((Exit) scene.exits.get(exitIdx)).frames; ++animFrame) {
                        this.loadScaledBitmap(basePath + animFrame, DrawableResolver.getDrawableId(basePath + animFrame + ".png"), 1.0, scale);
                    }
                    String exitAnimSpriteName = "exit_anim" + exitIdx + row + col;
                    // The animation sprite is shifted left and up by the skin's offsets times
                    // scale. For characterIndex 2 and scale 0.75 that is 21.75 and 17.25 pixels,
                    // truncated together with the rest of the sum.
                    int exitAnimFinalX =
                            (int) (((Exit) scene.exits.get(exitIdx)).x - exitOffsetX[characterIndex] * scale + scene.pixelX);
                    int exitAnimFinalY =
                            (int) (((Exit) scene.exits.get(exitIdx)).y - exitOffsetY[characterIndex] * scale + scene.pixelY);
                    this.addSprite(exitAnimSpriteName, basePath + 1, "bitmap_paint", basePath + 1, new Point(exitAnimFinalX, exitAnimFinalY),
                            10, ((Exit) scene.exits.get(exitIdx)).frames);
                    this.getSprite("exit_anim" + exitIdx + row + col).inWorld = true;
                    this.getSprite("exit_anim" + exitIdx + row + col).clipPath = this.createClippingPath(scene);
                    this.getSprite("exit_anim" + exitIdx + row + col).sceneKey = scene.pixelX * scene.pixelY;
                    this.getSprite("exit_anim" + exitIdx + row + col).enabled = ((Exit) scene.exits.get(exitIdx)).obstacle;
                    // The animation starts fully transparent. A StarsAction is then registered
                    // with both exit sprites, the scale and the exit's sound.
                    this.getSprite("exit_anim" + exitIdx + row + col).paint.setAlpha(0);
                    StarsAction sa = new StarsAction();
                    sa.setup(this.getSprite("exit" + exitIdx + row + col), this.getSprite("exit_anim" + exitIdx + row + col), scale, ((Exit) scene.exits.get(exitIdx)).sound);
                    sa.enter(this);
                    ++exitIdx;
                }
                if (!scene.empty) {
                    // One "scenebg" bitmap is shared by every non-empty cell. It is loaded once,
                    // from a resource chosen by whether characterIndex is below 5, and redrawn at
                    // exactly one tile's size in RGB_565. The source bitmap is recycled after it
                    // is removed from the map.
                    if (this.getBitmap("scenebg") == null) {
                        if (characterIndex < 5) {
                            this.loadBitmap("scenebg", com.openfeint.api.R.drawable.of_feint_points_white);
                        } else {
                            this.loadBitmap("scenebg", R.drawable.dark_bg_menu);
                        }
                        Bitmap scenebgBitmap = Bitmap.createBitmap(level.tileWidth, level.tileHeight, Bitmap.Config.RGB_565);
                        Bitmap bgBitmap = this.getBitmap("scenebg");
                        Canvas bgCanvas = new Canvas(scenebgBitmap);
                        Rect originalSource =
                                new Rect(0, 0, this.getBitmap("scenebg").getWidth() - 1, this.getBitmap("scenebg").getHeight() - 1);
                        Rect scaledDest =
                                new Rect(0, 0, scenebgBitmap.getWidth() - 1, scenebgBitmap.getHeight() - 1);
                        bgCanvas.drawBitmap(bgBitmap, originalSource, scaledDest, this.getPaint("bitmap_paint"));
                        this.bitmaps.remove("scenebg");
                        bgBitmap.recycle();
                        this.bitmaps.put("scenebg", scenebgBitmap);
                    }
                    // Each non-empty cell gets one background sprite at its origin, clipped to the
                    // cell outline.
                    String bgSpriteName = "scenebg" + row + col;
                    this.addSprite(bgSpriteName, "scenebg", "bg_paint", "scenebg", new Point(scene.pixelX, scene.pixelY), 2, 1);
                    this.getSprite("scenebg" + row + col).sceneKey = scene.pixelX * scene.pixelY;
                    this.getSprite("scenebg" + row + col).inWorld = true;
                    this.getSprite("scenebg" + row + col).clipPath = this.createClippingPath(scene);
                }
            }
        }
    }


    /**
     * Must run before the scene handles input, because ready is set only at the very end, after a
     * level has loaded. It picks the level from GameState, loads the skin and shared bitmaps,
     * builds the popup, star, hint, control and cell sprites, registers the arrow and result
     * actions, and asks update to zoom out at once. If the skin or the level fails to load, ready
     * stays false and onTouch ignores every event.
     */
    @Override
    public final void init() {
        Paint ditherPaint = new Paint();
        ditherPaint.setDither(true);
        paints.put("bitmap_paint", ditherPaint);
        Paint scorePaint = new Paint();
        scorePaint.setAntiAlias(true);
        scorePaint.setFilterBitmap(true);
        paints.put("bitmap_paint_score", scorePaint);
        Paint bgPaint = new Paint();
        paints.put("bg_paint", bgPaint);
        Paint transparentPaint = new Paint();
        transparentPaint.setAlpha(0);
        transparentPaint.setDither(false);
        paints.put("bitmap_paint_transparent", transparentPaint);
        Paint linePaint = new Paint();
        linePaint.setColor(Color.GREEN);
        linePaint.setAntiAlias(true);
        linePaint.setFilterBitmap(true);
        paints.put("line_paint", linePaint);
        // Anti-aliasing and filtering are added to the main paints only when high quality is on or
        // the screen is wider than 480.
        if (GameState.highQuality || Screen.width > 480) {
            ditherPaint.setAntiAlias(true);
            ditherPaint.setFilterBitmap(true);
            bgPaint.setAntiAlias(true);
            bgPaint.setFilterBitmap(true);
            transparentPaint.setAntiAlias(true);
            transparentPaint.setFilterBitmap(true);
            transparentPaint.setDither(true);
        }
        System.gc();
        GameState.jumpRequested = false;
        Sound.enabled = GameState.soundOn;
        // A width of 800 and any other width share 0.75; only 480 gets 0.5.
        switch (Screen.width) {
            case 480:
                scale = 0.5f;
                break;
            case 800:
                scale = 0.75f;
                break;
            default:
                scale = 0.75f;
        }
        zoom = 1.0;

        // A character choice maps to a block of six levels starting at 0, 6, 12, 18 or 24, and
        // selectedLevel counts from 1 within that block. Character 3 with selectedLevel 2 gives 12
        // + 1 = 13. This happens only while levelNumber is still 0.
        if (GameState.character != -1) {
            if (levelNumber == 0) {
                switch (GameState.character) {
                    case 1:
                        levelNumber = 0;
                        break;
                    case 2:
                        levelNumber = 6;
                        break;
                    case 3:
                        levelNumber = 12;
                        break;
                    case 4:
                        levelNumber = 18;
                        break;
                    case 5:
                        levelNumber = 24;
                        break;
                }
                levelNumber = levelNumber + GameState.selectedLevel - 1;
            }
        } else {
            levelNumber = GameState.selectedLevel;
        }
        // A restart replays savedLevel, whatever was chosen just above.
        if (restartLevel) {
            levelNumber = savedLevel;
            restartLevel = false;
        }
        savedLevel = levelNumber;
        stageIndex = levelNumber % 6;
        // The table maps each of the 30 levels to a skin index, and level 100 always uses skin 0.
        // Level 13 gives skins[13] = 1, which later sets skinPrefix "manager_" and roomType 3.
        int[] skins = new int[]{0, 0, 0, 0, 0, 5, 4, 4, 4, 4, 4, 9, 1, 1, 1, 1, 1, 6, 2, 2, 2, 2, 2, 7, 3, 3, 3, 3, 3, 8};
        if (levelNumber != 100) {
            if (levelNumber >= 30) {
                levelNumber = 0;
            }
        }
        characterIndex = levelNumber == 100 ? 0 : skins[levelNumber];
        // Clears the character choice and stores the resolved level, so the next init reads it
        // through the else branch.
        GameState.character = -1;
        GameState.selectedLevel = levelNumber;
        GameState.saveState();
        character = new SkinLoader(characterIndex).loadSkin(scale);

        if (character != null) {
            this.loadScaledBitmap("star_grey", DrawableResolver.getDrawableId("ls_star_grey.png"), 1.0, scale);
            this.loadScaledBitmap("star", DrawableResolver.getDrawableId("ls_star_red.png"), 1.0, scale);
            this.loadScaledBitmap("avatar1", DrawableResolver.getDrawableId(character.stoppedImage), 1.0, scale);
            this.loadScaledBitmap("avatar2", DrawableResolver.getDrawableId(character.flyDownImage), 1.0, scale);
            this.loadScaledBitmap("avatar3", DrawableResolver.getDrawableId(character.flyUpImage), 1.0, scale);
            this.loadScaledBitmap("avatar4", DrawableResolver.getDrawableId(character.flyDownImage), 1.0, scale);
            this.loadScaledBitmap("avatar5", DrawableResolver.getDrawableId(character.flyUpImage), 1.0, scale);
            // avatar4 and avatar5 are mirrored copies of the fly-down and fly-up images held in
            // avatar2 and avatar3.
            this.mirrorSprite("avatar4");
            this.mirrorSprite("avatar5");
            // r is incremented inside the call, after the key is built, so each pass loads popup r
            // from popup r.png; eight passes give popup1 to popup8.
            for (int r = 1; r <= 8; ) {
                this.loadScaledBitmap("popup" + r, DrawableResolver.getDrawableId("popup" + (r++) + ".png"), 1.0, scale);
            }
            this.loadScaledBitmap("popup_end", DrawableResolver.getDrawableId("end_popup_bg.png"), 1.0, scale);
            this.loadScaledBitmap("done", DrawableResolver.getDrawableId("end_popup_done.png"), 1.0, scale);
            // Skin frames fill avatar6 onwards, and their mirrored copies follow straight after.
            // With 4 frames, the plain frames are avatar6 to avatar9 and the mirrored ones
            // avatar10 to avatar13.
            int frameIdx = 0;
            while (character.frames.size() > frameIdx) {
                this.loadScaledBitmap("avatar" + (6 + frameIdx), DrawableResolver.getDrawableId(character.frames.get(frameIdx)), 1.0, scale);
                ++frameIdx;
            }
            int frameCount = character.frames.size();
            int mirroredIdx = 0;
            while (character.frames.size() > mirroredIdx) {
                String mirroredKey = "avatar" + (mirroredIdx + 6 + frameCount);
                this.loadScaledBitmap(mirroredKey, DrawableResolver.getDrawableId(character.frames.get(mirroredIdx)), 1.0, scale);
                this.mirrorSprite(mirroredKey);
                ++mirroredIdx;
            }
            LevelLoader ll = new LevelLoader();
            this.getBitmap("avatar1").getWidth();
            level = ll.loadLevel(scale, levelNumber);
            if (level != null) {
                this.score = this.level.maxScore;
                // Each skin index sets skinPrefix and roomType. Indexes 5 to 9 share "dark_" but
                // map to different rooms.
                if (this.characterIndex == 0) {
                    this.skinPrefix = "security_";
                    roomType = 1;
                }
                if (this.characterIndex == 5) {
                    this.skinPrefix = "dark_";
                    roomType = 1;
                }
                if (this.characterIndex == 6) {
                    this.skinPrefix = "dark_";
                    roomType = 3;
                }
                if (this.characterIndex == 9) {
                    this.skinPrefix = "dark_";
                    roomType = 2;
                }
                if (this.characterIndex == 7) {
                    this.skinPrefix = "dark_";
                    roomType = 4;
                }
                if (this.characterIndex == 8) {
                    this.skinPrefix = "dark_";
                    roomType = 5;
                }
                if (this.characterIndex == 1) {
                    this.skinPrefix = "manager_";
                    roomType = 3;
                }
                if (this.characterIndex == 2) {
                    this.skinPrefix = "ceo_";
                    roomType = 4;
                }
                if (this.characterIndex == 4) {
                    this.skinPrefix = "secretary_";
                    roomType = 2;
                }
                if (this.characterIndex == 3) {
                    this.skinPrefix = "janitor_";
                    roomType = 5;
                }
                allSlotsFilled = isGroupComplete();
                int[] scoreArray = null;
                switch (roomType) {
                    case 1:
                        scoreArray = GameState.securityScores;
                        break;
                    case 2:
                        scoreArray = GameState.secretaryScores;
                        break;
                    case 3:
                        scoreArray = GameState.managerScores;
                        break;
                    case 4:
                        scoreArray = GameState.ceoScores;
                        break;
                    case 5:
                        scoreArray = GameState.janitorScores;
                        break;
                }
                // stageIndex picks this level's slot in the room's score array.
                bestScore = scoreArray[stageIndex];
                this.loadScaledBitmap("next", R.drawable.next, 1.5, scale);
                this.loadScaledBitmap("replay", R.drawable.replay, 1.5, scale);
                // Popups and buttons are centred on the screen and start with the transparent
                // paint, so they stay hidden until refresh or onTouch raises their alpha.
                addSprite("popup", "popup1", "bitmap_paint_transparent", "popup1", new Point((Screen.width - this.getBitmap("popup8").getWidth()) / 2, (Screen.height - this.getBitmap("popup8").getHeight()) / 2), 500, 8);
                addSprite("popup_end", "popup_end", "bitmap_paint_transparent", "popup_end", new Point((Screen.width - this.getBitmap("popup_end").getWidth()) / 2, (Screen.height - this.getBitmap("popup_end").getHeight()) / 2), 510, 1);
                addSprite("done", "done", "bitmap_paint_transparent", "done", new Point((Screen.width - this.getBitmap("done").getWidth()) / 2, (int) (getSprite("popup_end").position.y + this.getBitmap("popup_end").getHeight() - this.getBitmap("done").getHeight() * 1.5)), 510, 1);
                // partially filled star bitmaps star2..star10
                int part = 1;
                // Part n keeps the left n/9 of the star, so with a 36-pixel star, star4 (n = 3)
                // keeps 12 pixels and star10 is the whole star. star1 is a blank bitmap of the
                // same size, which completes the ten bitmaps star1 to star10 for the ten-frame
                // star sprites.
                while (part <= 9) {
                    Bitmap original = this.getBitmap("star");
                    Bitmap bp = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas starCanvas = new Canvas(bp);
                    Rect clipRect = new Rect(0, 0, (int) (original.getWidth() / 9.0 * part), original.getHeight());
                    starCanvas.drawBitmap(original, clipRect, clipRect, this.getPaint("bitmap_paint"));
                    this.bitmaps.put("star" + (part + 1), bp);
                    ++part;
                }
                Bitmap original = this.getBitmap("star");
                Bitmap bp = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_4444);
                this.bitmaps.put("star1", bp);
                this.addSprite("star1", "star1", "bitmap_paint", "star", new Point(15, 15), 502, 10);
                // The three stars sit 38 * scale apart starting from x 15; at scale 0.75 they
                // start at 15, 43 and 72. The grey stars use the same spots, and the best-score
                // stars start at (0, 0) with the transparent paint.
                this.addSprite("star2", "star1", "bitmap_paint", "star", new Point(15 + (int) (38.0 * scale), 15), 502, 10);
                this.addSprite("star3", "star1", "bitmap_paint", "star", new Point(15 + (int) (38.0 * scale * 2), 15), 502, 10);
                this.addSprite("starg1", "star_grey", "bitmap_paint", "star_grey", new Point(15, 15), 501, 10);
                this.addSprite("starg2", "star_grey", "bitmap_paint", "star_grey", new Point(15 + (int) (38.0 * scale), 15), 501, 10);
                this.addSprite("starg3", "star_grey", "bitmap_paint", "star_grey", new Point(15 + (int) (38.0 * scale * 2), 15), 501, 10);
                this.addSprite("starbest1", "star1", "bitmap_paint_transparent", "star", new Point(0, 0), 502, 10);
                this.addSprite("starbest2", "star1", "bitmap_paint_transparent", "star", new Point(0, 0), 502, 10);
                this.addSprite("starbest3", "star1", "bitmap_paint_transparent", "star", new Point(0, 0), 502, 10);
                this.addSprite("stargbest1", "star_grey", "bitmap_paint_transparent", "star_grey", new Point(0, 0), 501, 10);
                this.addSprite("stargbest2", "star_grey", "bitmap_paint_transparent", "star_grey", new Point(0, 0), 501, 10);
                this.addSprite("stargbest3", "star_grey", "bitmap_paint_transparent", "star_grey", new Point(0, 0), 501, 10);
                // next and replay buttons for the end of level popup
                this.addSprite("next_level", "next", "bitmap_paint_transparent", "next", new Point(0, 0), 502, 1);
                this.addSprite("replay_level", "replay", "bitmap_paint_transparent", "replay", new Point(0, 0), 502, 1);
                // Best-score stars are shown as whole stars: star 1 for any non-negative ratio,
                // star 2 from one third, and star 3 from two thirds. A bestScore of 400 out of 500
                // gives 0.8 and three stars.
                double bestRatio = bestScore / (double) level.maxScore;
                this.getSprite("starbest1").frameIndex = 0;
                this.getSprite("starbest2").frameIndex = 0;
                this.getSprite("starbest3").frameIndex = 0;
                if (bestRatio >= 0) {
                    if (bestRatio >= 0) {
                        this.getSprite("starbest1").frameIndex = 9;
                        if (bestRatio >= 0.3333333333333333) {
                            this.getSprite("starbest2").frameIndex = 9;
                            if (bestRatio >= 0.6666666666666666) {
                                this.getSprite("starbest3").frameIndex = 9;
                            } else {
                                this.getSprite("starbest3").frameIndex = 0;
                            }
                        } else {
                            this.getSprite("starbest2").frameIndex = 0;
                        }
                    } else {
                        this.getSprite("starbest1").frameIndex = 0;
                    }
                }
                // The text size grows with screen width: 16 at 320 pixels and 24 at 480. The text
                // sits at fixed scaled offsets inside the popup and stays hidden until refresh
                // shows the popup.
                this.createTextSprite("score_best", "bitmap_paint_score", "" + bestScore, (int) (16.0f * Screen.width / 320.0f),
                        new Point((int) (getSprite("popup").position.x + 97.5 * scale), (int) (getSprite("popup").position.y + 184.5 * scale)), 505, Color.RED, "MarkerFeltThinRegular.ttf");
                this.getSprite("score_best").paint.setAlpha(0);
                this.loadScaledBitmap(this.skinPrefix + "wall_grey", DrawableResolver.getDrawableId(this.skinPrefix + "wall_grey.png"), 1.0, scale);
                this.loadScaledBitmap(this.skinPrefix + "wall_blue", DrawableResolver.getDrawableId(this.skinPrefix + "wall_blue.png"), 1.0, scale);
                this.loadScaledBitmap(this.skinPrefix + "floor", DrawableResolver.getDrawableId(this.skinPrefix + "floor.png"), 1.0, scale);
                this.loadScaledBitmap("janitor_null", DrawableResolver.getDrawableId("janitor_null.png"), 1.0, scale);
                this.loadScaledBitmap("hint_clear", DrawableResolver.getDrawableId("hint_clear.png"), 1.0, scale);
                this.loadScaledBitmap("hint2_bg", DrawableResolver.getDrawableId("hint2_bg.png"), 1.0, scale);
                this.loadScaledBitmap("hint1_no", DrawableResolver.getDrawableId("hint1_no.png"), 1.0, scale);
                this.loadScaledBitmap("hint1_yes", DrawableResolver.getDrawableId("hint1_yes.png"), 1.0, scale);
                this.addSprite("hint_clear", "hint_clear", "bitmap_paint_transparent", "hint_clear", new Point((Screen.width - this.getBitmap("hint_clear").getWidth()) / 2, (Screen.height - this.getBitmap("hint_clear").getHeight()) / 2), 510, 1);
                this.addSprite("hint2_bg", "hint2_bg", "bitmap_paint_transparent", "hint2_bg", new Point((Screen.width - this.getBitmap("hint2_bg").getWidth()) / 2, (Screen.height - this.getBitmap("hint2_bg").getHeight()) / 2), 510, 1);
                // The hint buttons are placed at fixed proportions of the hint_clear bitmap's
                // size, so they follow it at any scale.
                this.addSprite("hint1_no", "hint1_no", "bitmap_paint_transparent", "hint1_no", new Point((int) this.getSprite("hint_clear").position.x + (int) (this.getBitmap("hint_clear").getWidth() / 451.0f * 20.0), (int) this.getSprite("hint_clear").position.y + (int) (this.getBitmap("hint_clear").getHeight() / 440.0f * 285.0f)), 511, 1);
                this.addSprite("hint1_yes", "hint1_yes", "bitmap_paint_transparent", "hint1_yes", new Point((int) this.getSprite("hint_clear").position.x + (int) (this.getBitmap("hint_clear").getWidth() / 451.0f * 220.0), (int) this.getSprite("hint_clear").position.y + (int) (this.getBitmap("hint_clear").getHeight() / 440.0f * 280.0f)), 511, 1);
                // Cell sprites need skinPrefix, scale and the wall bitmaps loaded above, so they
                // are built at this point.
                loadLevelSprites();
                this.loadBitmap(level.background, DrawableResolver.getDrawableId(level.background));
                Bitmap scaledBg = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.RGB_565);
                Bitmap originalBg = this.getBitmap(level.background);
                Canvas bgCanvas = new Canvas(scaledBg);
                // The background is redrawn into a screen-sized RGB_565 bitmap. On a 480-wide
                // screen, a source area 1.5 times the screen is shrunk into it (480 x 320 takes
                // 720 x 480); on other widths, the top-left screen-sized area is copied unscaled.
                if (Screen.width != 480) {
                    bgCanvas.drawBitmap(originalBg, new Rect(0, 0, scaledBg.getWidth(), scaledBg.getHeight()), new Rect(0, 0, scaledBg.getWidth(), scaledBg.getHeight()), this.getPaint("bitmap_paint"));
                } else {
                    bgCanvas.drawBitmap(originalBg, new Rect(0, 0, (int) (scaledBg.getWidth() * 1.5), (int) (scaledBg.getHeight() * 1.5)), new Rect(0, 0, scaledBg.getWidth(), scaledBg.getHeight()), this.getPaint("bitmap_paint"));
                }
                this.bitmaps.remove(level.background);
                originalBg.recycle();
                this.bitmaps.put(level.background, scaledBg);
                this.addSprite(level.background, level.background, "bg_paint", level.background, new Point(0, 0), 1, 1);
                this.getSprite(level.background).inWorld = false;
                int arrowFrame = 1;
                while (8 >= arrowFrame) {
                    this.loadScaledBitmap("arrowup" + arrowFrame, DrawableResolver.getDrawableId("contr_up" + arrowFrame + ".png"), 2.5, scale);
                    ++arrowFrame;
                }
                // Both direction bitmaps come from one drawable, and only arrowleft is mirrored.
                this.loadScaledBitmap("arrowright", R.drawable.contr_left, 2.5, scale);
                this.loadScaledBitmap("arrowleft", R.drawable.contr_left, 2.5, scale);
                this.mirrorSprite("arrowleft");
                this.loadScaledBitmap("exit", R.drawable.exit, 1.0, scale);
                // With tilt control only the two jump buttons exist. Otherwise, the left and right
                // buttons share the jump buttons' corners, 25 pixels in from each side and 30 up
                // from the bottom.
                if (GameState.tiltControl) {
                    this.addSprite("arrowup", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(Screen.width - this.getBitmap("arrowup1").getWidth() - 25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                    this.addSprite("arrowup2", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                } else {
                    this.addSprite("arrowup", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(Screen.width - this.getBitmap("arrowup1").getWidth() - 25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                    this.addSprite("arrowup2", "arrowup1", "bitmap_paint_transparent", "arrowup1", new Point(25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                    this.addSprite("arrowright", "arrowright", "bitmap_paint_transparent", "arrowright", new Point(Screen.width - this.getBitmap("arrowleft").getWidth() - 25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                    this.addSprite("arrowleft", "arrowleft", "bitmap_paint_transparent", "arrowleft", new Point(25, Screen.height - this.getBitmap("arrowup1").getHeight() - 30), 100, 8);
                }
                this.addSprite("exit", "exit", "bitmap_paint", "exit", new Point(Screen.width - 10 - this.getBitmap("exit").getWidth(), 10), 100, 1);
                ArrowAction actionPuzzle = new ArrowAction();
                actionPuzzle.enter(this);
                ResultAction ra = new ResultAction();
                ra.setup(character, getSprite("avatar"), level);
                ra.enter(this);
                // Leaves the view zoomed in with zoomPending set, so the first update switches to
                // the zoomed-out view of the whole grid; ready is set last.
                GameState.zoomedOut = false;
                GameState.inputEnabled = true;
                GameState.controlsVisible = true;
                GameState.gameOver = false;
                this.menuState = 1;
                filterEnabled = false;
                this.zoomPending = true;
                this.ready = true;
            }
        }
    }


    /**
     * Called for each touch event and returns true when the event was used. It first blocks the
     * calling thread for 40 ms, then does nothing until init has set ready, or while inputLocked
     * is set. Popup buttons are checked before the GameState.inputEnabled test, so they work even
     * when play input is off; everything else only sets fields that refresh and update act on.
     */
    @Override
    public final boolean onTouch(MotionEvent event) {

        try {
            Thread.sleep(40L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!this.ready)
            return false;

        if (inputLocked) {
            touchConsumed = false;
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps on buttons are tested with raw screen coordinates here.
            if (this.isTapped("exit", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                GameState.nextScreen = 2;
            }
            if (this.isTapped("next_level", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                // If room 5 was finished during this scene, the end popup with the total score
                // replaces the level popup. The exit and replay sprites are moved to
                // Integer.MIN_VALUE, out of reach of any screen point, and the next level, which
                // is 0 in this case, is saved.
                if (roomType == 5 && !allSlotsFilled && isGroupComplete()) {
                    this.getSprite("popup_end").paint.setAlpha(255);
                    this.getSprite("done").paint.setAlpha(255);
                    this.getSprite("popup").paint.setAlpha(0);
                    this.getSprite("exit").paint.setAlpha(0);
                    this.getSprite("next_level").paint.setAlpha(0);
                    this.getSprite("exit").position.set(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    this.getSprite("replay_level").position.set(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    showFinalScore();
                    levelNumber = nextLevelIndex();
                    GameState.character = -1;
                    GameState.selectedLevel = levelNumber;
                    GameState.saveState();
                    return true;
                }
                // Saves the next level before leaving. If the room was finished during this scene,
                // InstructionScreen.imageName is set for rooms 1 to 4 and screen 4 is requested;
                // otherwise screen 7 is requested and GameState.onLevelRestart() runs.
                levelNumber = nextLevelIndex();
                GameState.character = -1;
                GameState.selectedLevel = levelNumber;
                GameState.saveState();
                if (isGroupComplete() && !allSlotsFilled) {
                    switch (roomType) {
                        case 1:
                            InstructionScreen.imageName = "instr_1.png";
                            break;
                        case 2:
                            InstructionScreen.imageName = "instr_2.png";
                            break;
                        case 3:
                            InstructionScreen.imageName = "instr_3.png";
                            break;
                        case 4:
                            InstructionScreen.imageName = "instr_4.png";
                            break;
                        case 5:
                            levelNumber = 0;
                            GameState.nextScreen = 3;
                            break;
                        default:
                            break;
                    }
                    GameState.nextScreen = 4;
                } else {
                    GameState.nextScreen = 7;
                    GameState.onLevelRestart();
                }
            }
            if (this.isTapped("replay_level", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                GameState.nextScreen = 7;
                GameState.onLevelRestart();
            }
            if (this.isTapped("done", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                GameState.nextScreen = 2;
            }
        }
        if (!GameState.inputEnabled) {
            return false;
        }
        // Holds the sprite map's lock while reading sprites, so this cannot interleave with other
        // code that synchronizes on the same map.
        synchronized (this.sprites) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.touchDownX = (int) event.getRawX();
                this.touchDownY = (int) event.getRawY();
                // The hint buttons are tested before the controls. A tap on either hint button, or
                // on the open hint panel, only sets a flag for refresh.
                if (this.isTapped("hint1_no", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                    hintDismissed = true;
                    return true;
                }
                if (this.isTapped("hint1_yes", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                    hintAccepted = true;
                    return true;
                }
                if (this.isTapped("hint2_bg", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                    hintDismissed = true;
                    return true;
                }
                // Jump and direction buttons set touchConsumed, so the matching ACTION_UP is not
                // taken as a tap.
                if (this.isTapped("arrowup", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                    GameState.jumpRequested = true;
                    touchConsumed = true;
                    return true;
                }
                if (this.isTapped("arrowup2", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                    GameState.jumpRequested = true;
                    touchConsumed = true;
                    return true;
                }
                if (!GameState.tiltControl) {
                    if (this.isTapped("arrowleft", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                        movingLeft = true;
                        touchConsumed = true;
                        return true;
                    }
                    if (this.isTapped("arrowright", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                        movingRight = true;
                        touchConsumed = true;
                        return true;
                    }
                }
            }
            // Extra fingers are tested only against the jump buttons, using each pointer's getX
            // and getY, which are relative to the view rather than raw screen coordinates.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                int pointer = 0;
                while (event.getPointerCount() > pointer) {
                    if (this.isTapped("arrowup", new Point((int) event.getX(pointer), (int) event.getY(pointer)))) {
                        GameState.jumpRequested = true;
                        touchConsumed = true;
                        return true;
                    }
                    if (this.isTapped("arrowup2", new Point((int) event.getX(pointer), (int) event.getY(pointer)))) {
                        GameState.jumpRequested = true;
                        touchConsumed = true;
                        return true;
                    }
                    ++pointer;
                }
            }
            // Lifting the finger stops both directions. A consumed touch ends here; any other lift
            // counts as a tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                movingLeft = false;
                movingRight = false;
                if (touchConsumed) {
                    touchConsumed = false;
                    return true;
                }
                // two taps within 800 ms toggle the zoom
                if (System.nanoTime() - lastTapNanos < 800000000L && lastTapNanos != 0) {
                    // 800000000 ns is 800 ms, and a lastTapNanos of 0 means no first tap is
                    // waiting. interactionEnabled gates only the zoom request, not the reset
                    // below.
                    if (interactionEnabled) {
                        zoomPending = true;
                    }
                    // Clearing the stamp makes a third tap start a new pair, and any pending drag
                    // is dropped.
                    lastTapNanos = 0;
                    dragPending = false;
                } else {
                    lastTapNanos = System.nanoTime();
                }
                // Lifting the finger within 100 ms of the last qualifying move cancels the drag,
                // so refresh never acts on it.
                if (System.currentTimeMillis() - dragStartMillis < 100) {
                    dragPending = false;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving more than 12 pixels from the touch-down point on either axis arms a drag
                // from that point. Each such move restamps dragStartMillis, so refresh acts only
                // once 100 ms pass without another qualifying move.
                if (Math.abs(event.getRawX() - this.touchDownX) > 12.0f || Math.abs(event.getRawY() - this.touchDownY) > 12.0f) {
                    dragPending = true;
                    dragStartX = this.touchDownX;
                    dragStartY = this.touchDownY;
                    dragStartMillis = System.currentTimeMillis();
                    touchConsumed = true;
                }
                // While the finger moves, each direction flag stays set only while the finger is
                // over its button and is cleared as soon as it leaves.
                if (!GameState.tiltControl) {
                    if (this.isTapped("arrowleft", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                        movingLeft = true;
                        touchConsumed = true;
                        return true;
                    }
                    movingLeft = false;
                    if (this.isTapped("arrowright", new Point((int) event.getRawX(), (int) event.getRawY()))) {
                        movingRight = true;
                        touchConsumed = true;
                        return true;
                    }
                    movingRight = false;
                }
            }
            // Moves, lifts that are not consumed, and any other action return false.
            return false;
        }
    }


    /**
     * Applies a pending zoom toggle, once per request. Zooming out saves the current offsets and
     * picks a zoom that fits the whole grid for this screen width and grid size. Zooming in
     * restores zoom 1.0 and the saved offsets, and asks refresh for game music through menuState
     * 2.
     */
    @Override
    public final void update() {
        if (zoomPending) {
            zoomPending = false;
            if (!GameState.zoomedOut) {
                this.unzoomedOffsetX = offsetX;
                this.unzoomedOffsetY = offsetY;
                GameState.zoomedOut = true;
                pauseFrames = 1;
                if (this.menuState != 1) {
                    Sound.stopMusic();
                    this.menuState = 1;
                }
                filterEnabled = true;
                zoomed = true;
                // Width 480: 0.35 if either dimension is 3, else 0.5. Width 800: 0.36 for 3 x 3,
                // 0.3965 with 3 columns, 0.36 with 3 rows, else 0.55. Other widths: 0.36 for 3 x
                // 3, 0.3595 with 3 rows, 0.4025 with 3 columns, else 0.546.
                switch (Screen.width) {
                    case 480:
                        if (level.columnCount == 3 || level.rowCount == 3) {
                            zoom = 0.35;
                            // The offset centres the grid, which spans count * tile + (count + 1)
                            // * spacing, and is in world units because screen x is (pixelX +
                            // offsetX) * zoom. For 3 columns of 300 with spacing 10 on a 480
                            // screen, the grid is 940, or 329 when scaled, so offsetX = (480 -
                            // 329) / 2 / 0.35, about 215.
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        } else {
                            zoom = 0.5;
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        }
                        break;
                    case 800:
                        if (level.columnCount == 3 && level.rowCount == 3) {
                            zoom = 0.36;
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        } else {
                            zoom = !((level.columnCount != 3) && (level.rowCount != 3)) ? (level.columnCount == 3 ? 0.3965 : 0.36) : 0.55;
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        }
                        break;
                    default:
                        if (level.columnCount == 3 && level.rowCount == 3) {
                            zoom = 0.36;
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        } else {
                            zoom = 0.546;
                            zoom = level.columnCount == 3 ? 0.4025 : zoom;
                            zoom = level.rowCount == 3 ? 0.3595 : zoom;
                            offsetX = (int) ((Screen.width - (level.columnCount * level.tileWidth + (level.columnCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                            offsetY = (int) ((Screen.height - (level.rowCount * level.tileHeight + (level.rowCount + 1) * level.tileSpacing) * zoom) / 2.0 / zoom);
                        }
                        break;
                }
            } else {
                // Zooming in stops the music and sets menuState 2, which refresh turns into game
                // music.
                GameState.zoomedOut = false;
                pauseFrames = 0;
                zoom = 1.0;
                filterEnabled = false;
                offsetX = this.unzoomedOffsetX;
                offsetY = this.unzoomedOffsetY;
                zoomed = false;
                Sound.stopMusic();
                this.menuState = 2;
            }
        }
    }


    /**
     * Runs every frame after init and acts on the flags set by onTouch, update and GameState. It
     * restores saved view values, shows the avatar and hints, sets control visibility, registers
     * queued lift actions, drains the score and sets the star frames, opens the end-of-level popup
     * once, switches music, and finally carries out a pending drag.
     */
    @Override
    public final void refresh() {
        // Without GameState.licensed, every refresh requests screen 2.
        if (!GameState.licensed) {
            GameState.nextScreen = 2;
        }
        if (!Sound.enabled) {
            Sound.stop();
        }
        // One-shot restores; each flag is cleared as it is applied.
        if (this.restoreOffset) {
            this.restoreOffset = false;
            offsetX = this.savedOffsetX;
            offsetY = this.savedOffsetY;
        }
        if (this.restoreZoom) {
            this.restoreZoom = false;
            zoom = this.savedZoom;
        }
        // A back press is consumed once: it requests screen 2, the same request as the exit and
        // done buttons, and stops the sound.
        if (GameState.backPressed) {
            GameState.backPressed = false;
            GameState.nextScreen = 2;
            Sound.stop();
        }
        // showAvatar starts a three-step countdown that is decremented in the same call. The
        // avatar becomes opaque, and the jump and movement flags are cleared, on the third
        // refresh, counting the one that saw the flag.
        if (GameState.showAvatar) {
            GameState.showAvatar = false;
            this.avatarShowCountdown = 3;
        }

        if (this.avatarShowCountdown > 0) {
            --this.avatarShowCountdown;
            if (this.avatarShowCountdown == 0) {
                this.getSprite("avatar").paint.setAlpha(255);
                GameState.jumpRequested = false;
                movingLeft = false;
                movingRight = false;
            }
        }

        // offer a hint after four minutes
        if (System.currentTimeMillis() - this.hintTimerStart > 240000 && !this.hintShown && level.managerLevel) {
            // 240000 ms is the four minutes, and only levels marked managerLevel qualify.
            // hintShown keeps the offer from repeating until it is dismissed.
            this.hintShown = true;
            this.getSprite("hint_clear").paint.setAlpha(255);
            this.getSprite("hint1_yes").paint.setAlpha(255);
            this.getSprite("hint1_no").paint.setAlpha(255);
        }
        // Dismissing hides the whole hint and restarts the four-minute timer, so the offer can
        // return later.
        if (hintDismissed) {
            this.getSprite("hint_clear").paint.setAlpha(0);
            this.getSprite("hint1_no").paint.setAlpha(0);
            this.getSprite("hint1_yes").paint.setAlpha(0);
            this.getSprite("hint2_bg").paint.setAlpha(0);
            this.hintTimerStart = System.currentTimeMillis();
            this.hintShown = false;
            hintDismissed = false;
        }

        // Accepting replaces the question with the hint2_bg panel. hintShown stays true, so no new
        // offer appears until the panel is tapped, which counts as a dismissal.
        if (hintAccepted) {
            this.getSprite("hint_clear").paint.setAlpha(0);
            this.getSprite("hint1_no").paint.setAlpha(0);
            this.getSprite("hint1_yes").paint.setAlpha(0);
            this.getSprite("hint2_bg").paint.setAlpha(255);
            hintAccepted = false;
        }

        // Controls are hidden when GameState turns them off, and also while the view is zoomed out
        // or about to zoom.
        if (!GameState.controlsVisible) {
            this.getSprite("arrowup").paint.setAlpha(0);
            this.getSprite("arrowup2").paint.setAlpha(0);
            if (!GameState.tiltControl) {
                this.getSprite("arrowleft").paint.setAlpha(0);
                this.getSprite("arrowright").paint.setAlpha(0);
            }
        } else if (zoomed || zoomPending) {
            this.getSprite("arrowup").paint.setAlpha(0);
            this.getSprite("arrowup2").paint.setAlpha(0);
            if (!GameState.tiltControl) {
                this.getSprite("arrowleft").paint.setAlpha(0);
                this.getSprite("arrowright").paint.setAlpha(0);
            }
        } else {
            // Without tilt, the left and right buttons show by default, and the jump buttons that
            // share their corners stay hidden. Holding left shows the right-corner jump button in
            // place of the right arrow, and holding right shows the left-corner jump button in
            // place of the left arrow.
            if (!GameState.tiltControl) {
                this.getSprite("arrowup").paint.setAlpha(0);
                this.getSprite("arrowright").paint.setAlpha(255);
                this.getSprite("arrowup2").paint.setAlpha(0);
                this.getSprite("arrowleft").paint.setAlpha(255);
                if (movingLeft) {
                    this.getSprite("arrowup").paint.setAlpha(255);
                    this.getSprite("arrowright").paint.setAlpha(0);
                }
                if (movingRight) {
                    this.getSprite("arrowup2").paint.setAlpha(255);
                    this.getSprite("arrowleft").paint.setAlpha(0);
                }
            } else {
                this.getSprite("arrowup").paint.setAlpha(255);
                this.getSprite("arrowup2").paint.setAlpha(255);
            }
        }
        // Each queued lift label gets a new ChoiceAction for the first lift with that label. Its
        // sprite key is rebuilt from the lift index, row and column, and its target comes from
        // findLiftDirection; the queue is cleared afterwards.
        int i = 0;
        while (this.pendingLifts.size() > i) {
            ChoiceAction choiceAction = new ChoiceAction();
            String liftName = (String) this.pendingLifts.get(i);
            String spriteName = "";
            search:
            for (int row = 0; row < level.rows.size(); ++row) {
                for (int col = 0; col < ((Row) level.rows.get(row)).scenes.size(); ++col) {
                    Scene scene = (Scene) ((Row) level.rows.get(row)).scenes.get(col);
                    for (int j = 0; j < scene.lifts.size(); ++j) {
                        if (((Lift) scene.lifts.get(j)).label.equals(liftName)) {
                            spriteName = "lift" + j + row + col;
                            break search;
                        }
                    }
                }
            }
            choiceAction.setup(this.getSprite(spriteName), getSprite("avatar"), (String) this.pendingLifts.get(i), findLiftDirection((String) this.pendingLifts.get(i)),
                    level);
            choiceAction.enter(this);
            ++i;
        }
        this.pendingLifts.clear();
        // During play (the level is not complete, or its popup is not yet shown), the score drains
        // and the stars fill continuously.
        if (getSprite("popup").paint.getAlpha() == 0 || !levelComplete) {
            // Each refresh removes maxScore / rateSeconds / 25, so the full score drains over
            // rateSeconds * 25 refreshes. With maxScore 500 and rateSeconds 100, that is 0.2 per
            // refresh over 2500 refreshes. A rateSeconds of 0 or less turns the drain off.
            if (!levelComplete && level.rateSeconds > 0) {
                score = score - level.maxScore / (double) level.rateSeconds / 25.0;
            }
            if (score < 1) {
                score = 1;
            }
            // Each third of the ratio fills one star in ten frames. A ratio of 0.8 gives star1
            // frame 9, star2 frame 9 and star3 frame (0.8 - 0.667) / 0.333 * 10 = 4. Because the
            // score starts at maxScore, all three stars start full.
            starRatio = score / (double) level.maxScore;
            this.getSprite("star1").frameIndex = 0;
            this.getSprite("star2").frameIndex = 0;
            this.getSprite("star3").frameIndex = 0;
            if (this.starRatio >= 0) {
                if (this.starRatio >= 0.3333333333333333) {
                    this.getSprite("star1").frameIndex = 9;
                    if (this.starRatio >= 0.6666666666666666) {
                        this.getSprite("star2").frameIndex = 9;
                        if (this.starRatio >= 1.0) {
                            this.getSprite("star3").frameIndex = 9;
                        } else {
                            this.getSprite("star3").frameIndex = (int) ((this.starRatio - 0.6666666666666666) / 0.3333333333333333 * 10.0);
                        }
                    } else {
                        this.getSprite("star2").frameIndex = (int) ((this.starRatio - 0.3333333333333333) / 0.3333333333333333 * 10.0);
                    }
                } else {
                    this.getSprite("star1").frameIndex = (int) (this.starRatio / 0.3333333333333333 * 10.0);
                }
            }
        } else if (this.levelComplete) {
            // Once the popup is up for a completed level, the stars snap to whole stars: star1
            // always, star2 from one third and star3 from two thirds, the same rule as the
            // best-score stars.
            if (starRatio >= 0) {
                if (starRatio >= 0) {
                    getSprite("star1").frameIndex = 9;
                    if (starRatio >= 0.3333333333333333) {
                        getSprite("star2").frameIndex = 9;
                        if (starRatio >= 0.6666666666666666) {
                            getSprite("star3").frameIndex = 9;
                        } else {
                            getSprite("star3").frameIndex = 0;
                        }
                    } else {
                        getSprite("star2").frameIndex = 0;
                    }
                } else {
                    getSprite("star1").frameIndex = 0;
                }
            }
        }

        // The null check on "score" makes this block run once. The first refresh that sees the
        // popup opaque plays the win sound, writes the truncated score, and reveals the best score
        // and both buttons at fixed scaled offsets inside the popup.
        if (this.getSprite("popup").paint.getAlpha() == 255 && this.getSprite("score") == null) {
            Sound.play("win");
            this.createTextSprite("score", "bitmap_paint_score", "" + (int) score, (int) (16.0f * Screen.width / 320.0f),
                    new Point((int) (this.getSprite("popup").position.x + 277.5 * scale), (int) (this.getSprite("popup").position.y + 184.5 * scale)), 505, Color.RED, "MarkerFeltThinRegular.ttf");
            this.getSprite("score_best").paint.setAlpha(255);
            this.getSprite("next_level").paint.setAlpha(255);
            this.getSprite("replay_level").paint.setAlpha(255);
            this.getSprite("next_level").position = new PointF((float) (this.getSprite("popup").position.x + 255.0 * scale), (float) (this.getSprite("popup").position.y + 345.0 * scale));
            this.getSprite("replay_level").position = new PointF((float) (this.getSprite("popup").position.x + 37.5 * scale), (float) (this.getSprite("popup").position.y + 330.0 * scale));
        }
        // Music is started only when the field for the wanted kind is null.
        if (this.menuState == 1 && Sound.menuMusic == null) {
            Sound.stopMusic();
            Sound.playMenuMusic();
        }
        if (this.menuState == 2 && Sound.gameMusic == null) {
            Sound.stopMusic();
            Sound.playGameMusic();
        }
        // a drag moves the card under its start point one cell in each direction
        if (dragPending && System.currentTimeMillis() - dragStartMillis > 100) {
            // The drag direction is not used. The four calls try each neighbour of the start
            // point, and only one that holds the empty cell can match. After a swap, the start
            // point covers the empty scene, so with a single empty cell the remaining calls find
            // no other empty target and move nothing. Moves happen only in the zoomed-out view.
            dragPending = false;
            if (GameState.zoomedOut && interactionEnabled) {
                tryMoveCard(dragStartX, dragStartY, (int) (dragStartX + level.tileWidth * zoom), dragStartY);
                tryMoveCard(dragStartX, dragStartY, (int) (dragStartX - level.tileWidth * zoom), dragStartY);
                tryMoveCard(dragStartX, dragStartY, dragStartX, (int) (dragStartY + level.tileHeight * zoom));
                tryMoveCard(dragStartX, dragStartY, dragStartX, (int) (dragStartY - level.tileHeight * zoom));
            }
        }
    }
}
