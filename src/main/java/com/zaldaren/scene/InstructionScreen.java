/*
 * Shows an instruction image over a menu background, with an animated next button placed on the
 * image. init turns both images into screen-sized bitmaps through addScreenImage, then loads the
 * twelve button frames and positions the button from the instruction sprite's position and
 * imageScale. Tapping next selects screen 7 and calls prepareScreen, and back selects screen 2 and
 * stops sound. Touches are ignored until init sets ready.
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

public final class InstructionScreen extends SceneBase
{
	/**
	 * Static, so the name last assigned is the one the next init loads.
	 */
	public static String imageName = "instr_0.png";
	/**
	 * Factor from source-image pixels to screen pixels, set only when fitHeight is true.
	 */
	float imageScale = 1.0f;

	// Draws the image into a screen-sized bitmap and registers it as a hidden sprite.
	private void addScreenImage(final String name, final int z, final boolean fitHeight) {
		this.loadBitmap(name, DrawableResolver.getDrawableId(name));
		final Bitmap bitmap = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
		final Bitmap image = this.getBitmap(name);
		final Canvas canvas = new Canvas(bitmap);
		double targetWidth = bitmap.getWidth();
		// Fits the image inside the screen. For an 800×480 screen and a 1000×500 image, the height
		// is 800/1000·500 = 400, which fits, so the target is 800×400.
		double targetHeight = (double)bitmap.getWidth() / image.getWidth() * image.getHeight();
		if (targetHeight > Screen.height) {
			targetHeight = Screen.height;
			// If the height overflows, the height is clamped instead. A 1000×800 image would give
			// 640 > 480, so the target becomes 600×480.
			targetWidth = (double)bitmap.getHeight() / image.getHeight() * image.getWidth();
		}
		if (fitHeight) {
			// The ratio of drawn width to source width: 800/1000 = 0.8 in the first example.
			this.imageScale = (float)(targetWidth / image.getWidth());
		}
		// Centres vertically: (480 − 400)/2 = 40 for the 800×400 case.
		double y = (bitmap.getHeight() - targetHeight) / 2.0;
		Rect to;
		Rect from;
		if (!fitHeight) {
			// The background crops a top-left region with the screen's aspect ratio and stretches
			// it over the whole bitmap. For an 800×480 screen and a 1000×500 image, full width
			// would need 600 rows, more than 500, so the crop is 833×500.
			final double aspect = (double)Screen.width / Screen.height;
			double cropHeight;
			double cropWidth = this.getBitmap(name).getWidth();
			final double heightAtFullWidth = this.getBitmap(name).getWidth() / aspect;
			if (heightAtFullWidth > this.getBitmap(name).getHeight()) {
				cropWidth = aspect * this.getBitmap(name).getHeight();
				cropHeight = this.getBitmap(name).getHeight();
			}
			else {
				cropHeight = heightAtFullWidth;
			}
			from = new Rect(0, 0, (int)cropWidth, (int)cropHeight);
			to = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			y = 0.0;
		}
		else {
			from = new Rect(0, 0, this.getBitmap(name).getWidth(), this.getBitmap(name).getHeight());
			to = new Rect(0, 0, (int)targetWidth, (int)targetHeight);
		}
		canvas.drawBitmap(image, from, to, this.getPaint("bitmap_paint"));
		// The composed bitmap replaces the loaded one under the same name, and the source is
		// recycled once it has been drawn.
		this.bitmaps.remove(name);
		image.recycle();
		this.bitmaps.put(name, bitmap);
		// The sprite is at x 0 with the vertical offset y, which is 0 for the background.
		this.addSprite(name, name, "bitmap_paint", name, new Point(0, (int)y), z, 1);
		this.getSprite(name).enabled = false;
	}

	@Override
	public final void init() {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paints.put("bitmap_paint", paint);
		// The instruction image must come first, because its sprite and imageScale are read when
		// the button is placed.
		this.addScreenImage(InstructionScreen.imageName, 2, true);
		this.addScreenImage("bg_menu.jpg", 1, false);
		float maxScale;
		// A width of 480 gets 0.5, and every other width gets 0.75.
		switch (Screen.width) {
		case 480:
			maxScale = 0.5f;
			break;
		case 800:
			maxScale = 0.75f;
			break;
		default:
			maxScale = 0.75f;
			break;
		}
		for (int i = 1; i <= 12; i++) {
			loadFramedBitmap("next" + i, DrawableResolver.getDrawableId("next_anim_" + i + ".png"),2.5, maxScale);
		}
		// The button sits at image coordinates (735, 400), scaled and shifted by the image sprite.
		// With scale 0.8 and y 40 that gives (588, 360). It uses z 10 and 12 frames.
		this.addSprite("next", "next1", "bitmap_paint", "next1", new Point((int)(735*imageScale+this.getSprite(imageName).position.x), (int)(400*imageScale+this.getSprite(imageName).position.y)), 10, 12);
		NextButtonAction button=new NextButtonAction();
		button.enter(this);
		
		this.ready = true;
	}

	@Override
	public final boolean onTouch(final MotionEvent motionEvent) {
		if (!this.ready) {
			return false;
		}
		// Raw coordinates are absolute on the screen.
		if (this.isTapped("next", new Point((int)motionEvent.getRawX(),(int)motionEvent.getRawY()))){
			GameState.nextScreen=7;
			GameState.prepareScreen();
		}
		return true;
	}

	@Override
	public final void refresh() {
		if (GameState.backPressed) {
			GameState.backPressed=false;
			GameState.nextScreen=2;
			Sound.stop();
		}
	}

	@Override
	public final void update() {
	}
}
