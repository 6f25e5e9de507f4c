/*
 * Shows an end image over a menu background with an animated next button. Tapping the button sets
 * character 1, level 1 and the first instruction image, then requests screen 4. init builds both
 * screen-sized images with loadScaledBitmap; its fitted call sets scale, which then places the
 * button relative to the end image. refresh handles a back press by requesting screen 2 and
 * stopping sound.
 */
package com.zaldaren.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zaldaren.game.action.NextButtonAction;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.officeRush.DrawableResolver;

public final class OrientationScreen extends SceneBase {
	
	/**
	 * Set by the fitted loadScaledBitmap call and then used in init to scale the next button's
	 * offset.
	 */
	private float scale = 1;
	static public String endImage = "orient_end.png";
	
	private void loadScaledBitmap(String name, int z, boolean fitHeight)	{
		loadBitmap(name, DrawableResolver.getDrawableId(name));
		Bitmap bitmap = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
		Bitmap image = getBitmap(name);
		Canvas canvas = new Canvas(bitmap);
		// Screen aspect ratio, used to crop the unfitted source.
		double p = (double)Screen.width/Screen.height;
		double targetWidth = bitmap.getWidth();
		double targetHeight = targetWidth / image.getWidth() * image.getHeight();
		if (targetHeight > Screen.height)	{
			targetHeight = Screen.height;
			targetWidth = targetHeight / image.getHeight() * image.getWidth();
		}
		if (fitHeight){
			scale = ((float)bitmap.getHeight() / image.getHeight());
		}
		
		double widthOffset = bitmap.getWidth() - targetWidth;
		double heightOffset = bitmap.getHeight() - targetHeight;

		// With an 800x480 screen (p about 1.667) and a 1024x768 source, targetHeight is 1024/p =
		// 614, which fits within 768, so the source region 1024x614 is stretched over the whole
		// screen.
		if (!fitHeight){
			// crop the source to the screen's aspect ratio
			targetWidth = getBitmap(name).getWidth();
			targetHeight = targetWidth / p;
			if (targetHeight > getBitmap(name).getHeight())	{
				targetHeight = getBitmap(name).getHeight();
				targetWidth = targetHeight * p;
			}
			canvas.drawBitmap(image, new Rect(0, 0, (int)(targetWidth), (int)(targetHeight)), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), getPaint("bitmap_paint"));
			heightOffset = 0;
		}
		else{
			canvas.drawBitmap(image, new Rect(0, 0, getBitmap(name).getWidth(), getBitmap(name).getHeight()), new Rect(0, 0, (int)targetWidth,(int)targetHeight), getPaint("bitmap_paint"));
		}

		bitmaps.remove(name);
		bitmaps.put(name, bitmap);
		
		int x = (int)(widthOffset)/2;
		int y = (int)(heightOffset)/2;
		if (!fitHeight)
			x = 0;
		addSprite(name, name, "bitmap_paint", name, new Point(x, y), z, 1);
		getSprite(name).enabled = false;
		
		image.recycle();
	}

	@Override
	public void update() {
	}

	@Override
	public boolean onTouch(final MotionEvent event) {
		if (!ready)
			return false;
		// Hit-tests raw screen coordinates directly, with no zoom division.
		if (isTapped("next", new Point((int)(event.getRawX()), (int)(event.getRawY())))){
			GameState.character = 1;
			GameState.selectedLevel = 1;
			InstructionScreen.imageName = "instr_0.png";
			GameState.nextScreen = 4;
		}
		return true;
	}

	@Override
	public void refresh(){
		if (GameState.backPressed){
			GameState.backPressed = false;
			GameState.nextScreen = 2;
			Sound.stop();
		}
	}

	@Override
	public void init() {
		Paint bitmapPaint = new Paint();
    	bitmapPaint.setAntiAlias(true);
    	bitmapPaint.setFilterBitmap(true);
    	bitmapPaint.setDither(true);
	  	paints.put("bitmap_paint", bitmapPaint);
	  	
	  	loadScaledBitmap("orient_end.png", 2, true);
	  	loadScaledBitmap("bg_menu.jpg", 1, false);
	  	
	  	// The next-button frames are scaled by 0.5 on 480-wide screens and by 0.75 on any other
	  	// width.
	  	float next_coef = 0.5f;
	  	switch(Screen.width){
			case 480:
				next_coef = 0.5f;
				break;
			case 800:
				next_coef = 0.75f;
				break;
			default:
				next_coef = 0.75f;
				break;
		}
    	
    	for (int i = 1; i <= 12; i++)
	    	loadFramedBitmap("next" + i, DrawableResolver.getDrawableId("next_anim_" + i + ".png"), 2.5, next_coef);

    	// Must come after the fitted call that sets scale. With scale 0.6 the button sits 318 px
    	// right and 282 px below the end image's position, and it uses the 12 frames loaded above.
    	addSprite("next", "next1", "bitmap_paint", "next1",  new Point((int)(getSprite(endImage).position.x + 530*scale), (int)(getSprite(endImage).position.y + 470*scale)), 10, 12);
	  	new NextButtonAction().enter(this);
	  	// Set last, so taps are handled only once the next sprite exists.
	  	ready = true;
	}
}
