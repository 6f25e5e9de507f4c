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
	public static String imageName = "instr_0.png";
	float imageScale = 1.0f;

	// Draws the image into a screen-sized bitmap and registers it as a hidden sprite.
	private void addScreenImage(final String s, final int n, final boolean b) {
		this.loadBitmap(s, DrawableResolver.getDrawableId(s));
		final Bitmap bitmap = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
		final Bitmap bitmap2 = this.getBitmap(s);
		final Canvas canvas = new Canvas(bitmap);
		double width = bitmap.getWidth();
		double n2 = (double)bitmap.getWidth() / bitmap2.getWidth() * bitmap2.getHeight();
		if (n2 > Screen.height) {
			n2 = Screen.height;
			width = (double)bitmap.getHeight() / bitmap2.getHeight() * bitmap2.getWidth();
		}
		if (b) {
			this.imageScale = (float)(width / bitmap2.getWidth());
		}
		double y = (bitmap.getHeight() - n2) / 2.0;
		Rect rect2;
		Rect rect;
		if (!b) {
			final double n3 = (double)Screen.width / Screen.height;
			double n4;
			double n5 = this.getBitmap(s).getWidth();
			final double n6 = this.getBitmap(s).getWidth() / n3;
			if (n6 > this.getBitmap(s).getHeight()) {
				n5 = n3 * this.getBitmap(s).getHeight();
				n4 = this.getBitmap(s).getHeight();
			}
			else {
				n4 = n6;
			}
			rect = new Rect(0, 0, (int)n5, (int)n4);
			rect2 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			y = 0.0;
		}
		else {
			rect = new Rect(0, 0, this.getBitmap(s).getWidth(), this.getBitmap(s).getHeight());
			rect2 = new Rect(0, 0, (int)width, (int)n2);
		}
		canvas.drawBitmap(bitmap2, rect, rect2, this.getPaint("bitmap_paint"));
		this.bitmaps.remove(s);
		bitmap2.recycle();
		this.bitmaps.put(s, bitmap);
		final Point point = new Point(0, (int)y);
		this.addSprite(s, s, "bitmap_paint", s, point, n, 1);
		this.getSprite(s).enabled = false;
	}

	@Override
	public final void init() {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paints.put("bitmap_paint", paint);
		this.addScreenImage(InstructionScreen.imageName, 2, true);
		this.addScreenImage("bg_menu.jpg", 1, false);
		float maxScale;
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
