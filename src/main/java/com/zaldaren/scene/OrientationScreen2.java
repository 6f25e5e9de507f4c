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
import com.zaldaren.officeRush.R;

public final class OrientationScreen2 extends SceneBase {
	public static String imageName = "orient_01.png";
	float imageScale = 1.0f;
	
	// Draws the image into a screen-sized bitmap and registers it as a hidden sprite.
	private void addScreenImage(final String key, final int priority, final boolean flag) {
		this.loadBitmap(key, DrawableResolver.getDrawableId(key));
		final Bitmap createBitmap=Bitmap.createBitmap(Screen.width,Screen.height,Bitmap.Config.ARGB_8888);
		final Bitmap bitmap = this.getBitmap(key);
		final Canvas canvas = new Canvas(createBitmap);
		double width = (double)createBitmap.getWidth();
		double n = (double)createBitmap.getWidth() / bitmap.getWidth() * bitmap.getHeight();
		if (n > (double)Screen.height) {
			n = (double)Screen.height;
			width = (double)createBitmap.getHeight() / bitmap.getHeight() * bitmap.getWidth();
		}
		if (flag) {
			this.imageScale = (float)createBitmap.getHeight() / bitmap.getHeight();
		}
		double y = ((double)createBitmap.getHeight() - n) / 2.0;
		Rect rect2;
		Rect rect;
		if (!flag) {
			final double n3;
			final double n2 = (double)Screen.width / (double)Screen.height;
			double n4 = (double)this.getBitmap(key).getWidth();
			final double n5 = (double)this.getBitmap(key).getWidth() / n2;
			if (n5 > this.getBitmap(key).getHeight()) {
				n4 = n2 * (double)this.getBitmap(key).getHeight();
				n3 = (double)this.getBitmap(key).getHeight();
			}
			else {
				n3 = n5;
			}
			rect = new Rect(0, 0, (int)n4, (int)n3);
			rect2 = new Rect(0, 0, createBitmap.getWidth(), createBitmap.getHeight());
			y = 0.0;
		}
		else {
			rect = new Rect(0, 0, this.getBitmap(key).getWidth(), this.getBitmap(key).getHeight());
			rect2 = new Rect(0, 0, (int)width, (int)n);
		}
		canvas.drawBitmap(bitmap, rect, rect2, this.getPaint("bitmap_paint"));
		this.bitmaps.remove(key);
		this.bitmaps.put(key, createBitmap);
		final Point point = new Point((int)(Screen.width - width) / 2, (int)y);
		if (!flag) {
			point.x = 0;
		}
		this.addSprite(key, key, "bitmap_paint", key, point, priority, 1);
		this.getSprite(key).enabled = false;
		bitmap.recycle();
	}

	@Override
	public final void init() {
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paints.put("bitmap_paint", paint);
		this.addScreenImage(imageName,2,true);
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
		addSprite("next", "next1", "bitmap_paint", "next1", new Point((int) (getSprite(imageName).position.x + 770 * imageScale), (int) (getSprite(imageName).position.y + 476 * imageScale)), 10, 12);
		NextButtonAction button = new NextButtonAction();
		button.enter(this);
		loadFramedBitmap("exit",R.drawable.exit, 1.0, maxScale);
		addSprite("exit","exit", "bitmap_paint", "exit",new Point(Screen.width-10-getBitmap("exit").getWidth(),10), 100, 1);
		this.ready = true;
	}

	@Override
	public final boolean onTouch(final MotionEvent motionEvent) {
		if (!this.ready) {
			return false;
		}
		if (isTapped("next", new Point((int)motionEvent.getRawX(),(int)motionEvent.getRawY()))){
			GameState.nextScreen=6;
		}
		if (isTapped("exit", new Point((int)motionEvent.getRawX(),(int)motionEvent.getRawY()))){
			GameState.nextScreen=2;
		}
		return true;
	}

	@Override
	public final void refresh() {
		if (!GameState.licensed){
			GameState.nextScreen=2;
		}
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
