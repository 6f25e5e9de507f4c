/*
 * Shows a loading image for three refresh passes and then switches scenes. init registers the
 * shared "bitmap_paint" and calls loadScaledBitmap twice. Each call replaces the decoded image
 * with a screen-sized composite and adds a sprite for it; the fitted call also sets scale. refresh
 * counts passes, and on the third it sets nextScreen to 1 and calls GameState.switchScene. Touches
 * are consumed with no effect.
 */
package com.zaldaren.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.officeRush.DrawableResolver;

public final class LoadingScreen extends SceneBase {
	
	/**
	 * Read only in init, so a new value must be set before init runs.
	 */
	static public String loadingImage = "loading_01.png";
	
	float scale = 1;
	/**
	 * Fits the image inside the screen while keeping its aspect ratio. On an 800x480 screen with a
	 * 1000x800 image: targetWidth 800 gives targetHeight 640, which is over 480, so the result is
	 * 480 high and 600 wide, scale is 0.6 and the sprite x is (800-600)/2 = 100.
	 */
	private void loadScaledBitmap(String name, int z, boolean fitHeight)	{
		loadBitmap(name, DrawableResolver.getDrawableId(name));
		Bitmap bitmap = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
		Bitmap image = getBitmap(name);
		Canvas canvas = new Canvas(bitmap);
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

		// The unfitted path copies a screen-sized region from the image's top-left onto the whole
		// bitmap, so the sprite sits at the origin.
		if (!fitHeight){
			if (Screen.width != 480)
				canvas.drawBitmap(image, new Rect(0, 0, Screen.width, Screen.height), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), getPaint("bitmap_paint"));
			else
				// on 480 px wide screens a larger part of the source image is stretched over the screen
				canvas.drawBitmap(image, new Rect(0, 0, (int)(Screen.width*1.75), (int)(Screen.height*1.75)), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), getPaint("bitmap_paint"));
			heightOffset = 0;
		}
		else{
			canvas.drawBitmap(image, new Rect(0, 0, getBitmap(name).getWidth(), getBitmap(name).getHeight()), new Rect(0, 0, (int)targetWidth,(int)targetHeight), getPaint("bitmap_paint"));
		}

		// The map entry now holds the composite; the original is recycled only at the end, after
		// every read of it is done.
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
	
	int refreshCount = 0;
	@Override
	public void update() {
	}

	@Override
	public boolean onTouch(final MotionEvent event) {
		return true;
	}

	@Override
	public void refresh(){
		if (GameState.backPressed){
			GameState.backPressed = false;
			GameState.nextScreen = 2;
			Sound.stop();
		}
		
		refreshCount++;
		// Equality makes the switch fire once, on the third refresh. It sets nextScreen to 1 even
		// if a back press set it to 2 on an earlier pass.
		if (refreshCount == 3){
			GameState.nextScreen = 1;
			GameState.switchScene();
		}
	}

	@Override
	public void init() {
		Paint bitmapPaint = new Paint();
    	bitmapPaint.setAntiAlias(true);
    	bitmapPaint.setFilterBitmap(true);
    	bitmapPaint.setDither(true);
	  	paints.put("bitmap_paint", bitmapPaint);
	  	loadScaledBitmap(loadingImage, 2, true);
	  	loadScaledBitmap("bg_menu.jpg", 1, false);
	}
}
