/*
 * Builds and runs a credits screen. init picks a scale and pixel positions by screen width, then
 * loads a tiled full-screen background, a header, a link button and an exit button. It then stacks
 * twenty text sprites, the first one blank, starting at the bottom edge of the screen. refresh is
 * driven each tick by SceneBase.tick: on its first pass it starts one CreditsAction, and it
 * requests screen 2 when the credits report finished, when back is pressed or when the game is not
 * licensed. onTouch reacts only to finger lifts, and it ignores every touch until init has set
 * ready.
 */
package com.zaldaren.scene;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.view.MotionEvent;

import com.openfeint.api.R;
import com.zaldaren.game.action.CreditsAction;
import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.officeRush.OfficeRush;

public final class AboutScene extends SceneBase
{
    /**
     * Chosen per screen width in init and passed to the loaders; it stays 1 until init runs. On
     * 480-wide screens it is 0.50 × 0.94 = 0.47.
     */
    public float scale = 1f;
    
    /**
     * Static, so every instance shares it. init sets it and layoutCredits reads it, so
     * layoutCredits must run after that assignment.
     */
    private static Resources resources;

    /**
     * refresh starts the credits action only while both this and aboutPending are true, and it
     * clears this flag at once, so the action is created a single time per instance.
     */
    public boolean launched = true;
    /**
     * Cleared when the credits report finished. After that, refresh does not start them again even
     * if launched were set back to true.
     */
    public boolean aboutPending = true;

    /**
     * Loads both button images at the given scale under the keys that init's addSprite calls and
     * onTouch's isTapped checks use. loadFramedBitmap leaves a key that is already loaded
     * unchanged.
     */
    private void loadButtons(float scale)
    {
        this.loadFramedBitmap("about_btn", R.drawable.of_achievement_icon_locked, 1, scale);
        this.loadFramedBitmap("exit_button", com.zaldaren.officeRush.R.drawable.exit, 1, scale);
    }
  
    /**
     * Paints the image stored under the background key, tiled, across a full-screen bitmap. The
     * result is stored with a four-corner frame under key and registered as a disabled layer-0
     * sprite. getBitmap(background) needs that key loaded before the shader is built; this method
     * itself loads only "back_cell", which is the name init passes.
     */
    private void buildBackground(String background, String key, float scale)
    {
        this.loadFramedBitmap("back_cell", com.zaldaren.officeRush.R.drawable.map, 1, scale);

        // Starts at the origin, so left and top are 0 and right and bottom equal the screen width
        // and height.
        Rect b = new Rect(0, 0, Screen.width / 1, Screen.height / 1);

        Bitmap bmpDest = Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888);
        // REPEAT in both directions tiles the source, so a 200-pixel-wide tile on a 480-wide
        // screen repeats 2.4 times across.
        BitmapShader shader = new BitmapShader(this.getBitmap(background), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Canvas c = new Canvas(bmpDest);
        Path p = new Path();

        Frame f = new Frame();

        // Because left and top are 0, the added offsets leave the outline corners at (0,0), (w,0),
        // (w,h) and (0,h), and the last lineTo closes the loop.
        p.moveTo(0 + b.left, 0 + b.top);
        p.lineTo(0 + b.left + b.right, 0 + b.top);
        p.lineTo(0 + b.left + b.right, 0 + b.top + b.bottom);
        p.lineTo(0 + b.left, 0 + b.top + b.bottom);
        p.lineTo(0 + b.left, 0 + b.top);

        // The frame records the same four corners for the sprite registered below.
        f.addPoint(0 + b.left, 0 + b.top);
        f.addPoint(0 + b.left + b.right, 0 + b.top);
        f.addPoint(0 + b.left + b.right, 0 + b.top + b.bottom);
        f.addPoint(0 + b.left, 0 + b.top + b.bottom);

        // Filling the closed path with the shader paint draws the tiled image into bmpDest.
        c.drawPath(p, paint);

        // The tiled result is copied into a second full-screen bitmap, and that second bitmap is
        // the one kept; bmpDest is recycled once its pixels have been copied.
        Bitmap bmp = Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888);
        c = new Canvas(bmp);
        c.scale(1, 1);

        // init registers bitmap_paint before calling here, so this lookup returns the filtering
        // paint.
        Paint paint2 = this.getPaint("bitmap_paint");

        c.drawBitmap(bmpDest, 0, 0, paint2);

        f.addPoint(0 + b.left, 0 + b.top);

        // Both maps are written directly rather than through the load helpers, so an existing
        // entry under key is replaced.
        bitmaps.put(key, bmp);
        frames.put(key, f);

        // Layer 0 places the background ahead of the layer-10 credits and the layer-20 and
        // layer-30 sprites in the draw list, so it is painted first.
        this.addSprite(key, key, "bitmap_paint", key, new Point(0 + b.left, 0 + b.top), 0, 1);

        // This flag is separate from visible, which is the flag SceneBase.draw tests.
        this.getSprite(key).enabled = false;

        // Its pixels now live in bmp, so the intermediate bitmap's memory is released.
        bmpDest.recycle();

        return;
    }

    /**
     * Order matters here: resources is cached before layoutCredits reads it, and bitmap_paint is
     * registered before any loader scales an image through it. ready is set only at the very end,
     * so onTouch returns false while sprites are still being created.
     */
    @Override
    public final void init()
    {
        GameState.sceneTicks = 0;
        resources = OfficeRush.getInstance().getResources();
        Paint p = new Paint();
        p.setAntiAlias(true);   
        p.setFilterBitmap(true);  
        p.setDither(true);
        this.paints.put("bitmap_paint", p);
         
        // Zero offsets mean draw passes no scroll shift to any sprite.
        this.offsetX = 0;
        this.offsetY = 0;
        // Only widths 480 and 800 get their own pixel layout; any other width uses the default
        // case, which places the button and exit further right (exit at x 795).
        switch (Screen.width) {
            case 480:
                // Buttons and header use 0.47 here, while the background is built at 0.5; the
                // other two cases use 0.72 for both and scale the header separately at 0.8 or
                // 0.84.
                scale = 0.50f * 0.94f; 
                this.loadButtons(scale);
                this.buildBackground("back_cell", "bg", 0.5f); 
                this.loadFramedBitmap("about_head", R.drawable.of_achievement_icon_frame, 1, scale);
                this.addSprite("about_head", "about_head", "bitmap_paint", "about_head", new Point(0, 0), 20, 1);
                this.addSprite("about_btn", "about_btn", "bitmap_paint", "about_btn", new Point(270, 100), 20, 1);
                this.addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point(435, 5), 30, 1);
                // Credits start at x 150 with size 18, so group gaps are 36 pixels and in-group
                // steps 18.
                layoutCredits(150, Screen.height, 18);
                break;
            case 800:
                scale = 0.72f;
                this.loadButtons(scale);
                this.buildBackground("back_cell", "bg", scale); 
                this.loadFramedBitmap("about_head", R.drawable.of_achievement_icon_frame, 1, 0.8f);
                this.addSprite("about_head", "about_head", "bitmap_paint", "about_head", new Point(0, 0), 20, 1);
                this.addSprite("about_btn", "about_btn", "bitmap_paint", "about_btn", new Point(460, 160), 20, 1);
                this.addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point(740, 5), 30, 1);
                // Size 25 gives 50-pixel group gaps and 25-pixel steps; the default case differs
                // from this one only in its x positions.
                layoutCredits(250, Screen.height, 25);
                break;
            default:
                scale = 0.72f;
                this.loadButtons(scale);
                this.buildBackground("back_cell", "bg", scale); 
                this.loadFramedBitmap("about_head", R.drawable.of_achievement_icon_frame, 1, 0.84f);
                this.addSprite("about_head", "about_head", "bitmap_paint", "about_head", new Point(0, 0), 20, 1);
                this.addSprite("about_btn", "about_btn", "bitmap_paint", "about_btn", new Point(514, 160), 20, 1);
                this.addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point(795, 5), 30, 1);
                layoutCredits(275, Screen.height, 25);
                break;
        }
        // Set last so touches start counting only once every sprite exists.
        this.ready = true;
    }
    /**
     * Creates twenty text sprites on layer 10 in the highlight colour and the bundled font: the
     * blank anchor at (x, y) and nineteen resource strings below it. Each line's y is the previous
     * line's y plus size within a group, or plus twice size when a new group starts. With size 18
     * and y = H, the first six lines sit at H, H+36, H+72, H+90, H+126 and H+144.
     */
    private void layoutCredits(int x, int y, int size)
    {
        //Get the text color
        int textColor = resources.getColor(R.color.highlight_font);
        
        // credit1 is a blank anchor; every following line takes its x from it and is placed below the previous line
        this.createTextSprite("credit1", "bitmap_paint", " ", size, new Point(x, y), 10, textColor, "MarkerFeltThinRegular.ttf");
        // The x value comes from the anchor's textPosition for this string at this size, so each
        // line's horizontal placement depends on its own text. The anchor always exists because
        // its single-space text is not null, and createTextSprite skips only null text.
        this.createTextSprite("credit2", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.credits), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.credits), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit1").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit3", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.producer), size,new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.producer), size, "MarkerFeltThinRegular.ttf").x,(int)(this.getSprite("credit2").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        // A single size step inside a group, while each text bitmap is 1.5 × size tall, so bitmaps
        // of neighbouring lines overlap by half a size.
        this.createTextSprite("credit4", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.producer1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.producer1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit3").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit5", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.designer), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.designer), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit4").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit6", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.designer1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.designer1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit5").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit7", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.developers), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.developers), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit6").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit8", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.developer1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.developer1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit7").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit9", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.developer2), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.developer2), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit8").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit10", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.sound), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.sound), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit9").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit11", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.sound1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.sound1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit10").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit12", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.qa), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.qa), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit11").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit13", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.qa1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.qa1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit12").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit14", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren1), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren1), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit13").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit15", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren2), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren2), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit14").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit16", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren3), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren3), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit15").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit17", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren4), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren4), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit16").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit18", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren5), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren5), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit17").position.y + (size * 2))), 10, textColor, "MarkerFeltThinRegular.ttf");
        this.createTextSprite("credit19", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren6), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren6), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit18").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
        // With size 18 the chain ends 486 pixels below the anchor: seven double steps (252) plus
        // twelve single steps (216) after the anchor line.
        this.createTextSprite("credit20", "bitmap_paint", resources.getString(com.zaldaren.officeRush.R.string.zaldaren7), size, new Point(this.getSprite("credit1").textPosition(resources.getString(com.zaldaren.officeRush.R.string.zaldaren7), size, "MarkerFeltThinRegular.ttf").x, (int)(this.getSprite("credit19").position.y + (size))), 10, textColor, "MarkerFeltThinRegular.ttf");
    }
    /**
     * Uses raw screen coordinates, which match sprite positions because this scene's offsets are
     * zero. It returns false before ready or for any action other than a lift, and true for every
     * lift once ready.
     */
    @Override
    public final boolean onTouch(MotionEvent event)
    {
        if (this.ready == false)
           return false;

        // Holds the sprites lock, the same one tick and releaseBitmaps take, so hit tests do not
        // interleave with them.
        synchronized (sprites)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                Point touch = new Point((int)event.getRawX(), (int)event.getRawY());

                // An exit tap does not return early, so the link button is still tested with the
                // same point before the method returns.
                if (this.isTapped("exit_button", touch))
                {
                    // Requests screen 2, the same target refresh uses for every way out.
                    GameState.nextScreen = 2;
                }

                if (this.isTapped("about_btn", touch)) 
                {
                    Uri uri = Uri.parse("http://store.example");
                    
                    // A VIEW intent for the parsed URI is started from the activity instance and
                    // handled by whichever app accepts it.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    
                    OfficeRush.getInstance().startActivity(intent);
                    return true;    
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Left empty: draw calls it on each drawn frame, but this scene does its per-tick work in
     * refresh.
     */
    @Override
    public final void update()
    {

    }

    /**
     * Runs from SceneBase.tick after the animation queues advance. Each check only sets
     * nextScreen, so several can fire in one pass, and all of them ask for screen 2.
     */
    @Override
    public final void refresh()
    {
        if (GameState.licensed == false)
            GameState.nextScreen = 2;

        // launched is cleared before enter, so the action is built once even though refresh runs
        // every tick.
        if (this.aboutPending && launched)
        {
            launched = false;
            CreditsAction credits = new CreditsAction();
            credits.enter(this);
        }

        // The global flag is reset after being consumed so that it does not stay set for the next
        // pass.
        if (GameState.creditsFinished)
        {
            this.aboutPending = false;
            GameState.creditsFinished = false;
            GameState.nextScreen = 2;
        }

        // Consumed the same way, so one press produces one screen request.
        if (GameState.backPressed)
        {
            GameState.backPressed = false;
            GameState.nextScreen = 2;
        }
    }
}
