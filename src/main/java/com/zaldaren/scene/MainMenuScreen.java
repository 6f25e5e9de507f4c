/*
 * Builds and runs the main menu for three screen widths: 480, 800 and any other. init loads assets
 * at a width-dependent scale, places sprites, sums the saved scores into a balance text and lays
 * out a centered row of option buttons. Each option is a pair of on/off sprites in the same spot,
 * and refreshButtonStates shows one of each pair through paint alpha. onTouch turns taps into
 * GameState changes, actions or screen requests. refresh polls sound, back press, licence,
 * OpenFeint login and games played. The ready flag, set last in init, keeps taps from being
 * handled before setup is done.
 */
package com.zaldaren.scene;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.view.MotionEvent;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;
import com.zaldaren.game.action.LevelButtonAction;
import com.zaldaren.game.action.MainAnimAction;
import com.zaldaren.game.action.PlayButtonAction;
import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

public final class MainMenuScreen extends SceneBase {
	/**
	 * Set in init and used there to read the balance label string.
	 */
	private static Resources resources = null;
	/**
	 * 0.47 on 480-wide screens and 0.72 otherwise; refresh checks it to pick the licence popup
	 * scale.
	 */
	public float scale = 1;
	private int totalScore;
	/**
	 * Snapshot of GameState.gamesPlayed, so refresh re-syncs the buttons only after a game has
	 * been played since the last sync.
	 */
	private int lastGamesPlayed;
	
	/**
	 * Registers every bitmap name that the layouts in init refer to; it must run before the
	 * addSprite calls that use them.
	 */
	private void loadMainMenuAssets(float scale){
		loadFramedBitmap("play_btn", R.drawable.main_map_pl, 1.0, scale);
		loadFramedBitmap("play_btn_end", R.drawable.main_map_ay, 1.0, scale);
		loadFramedBitmap("level_btn", R.drawable.main_map_le, 1.0, scale);
		loadFramedBitmap("level_btn_end", R.drawable.main_map_vel, 1.0, scale);
		loadFramedBitmap("main_bg", R.drawable.main_bg, 1.0, scale);
		loadFramedBitmap("main_anim1", R.drawable.main_anim1, 1.0, scale);
		loadFramedBitmap("main_anim2", R.drawable.main_anim2, 1.0, scale);
		loadFramedBitmap("main_anim3", R.drawable.main_anim3, 1.0, scale);
		loadFramedBitmap("main_anim4", R.drawable.main_anim4, 1.0, scale);
		loadFramedBitmap("main_anim5", R.drawable.main_anim5, 1.0, scale);
		loadFramedBitmap("main_anim6", R.drawable.main_anim6, 1.0, scale);
		loadFramedBitmap("main_anim7", R.drawable.main_anim7, 1.0, scale);
		loadFramedBitmap("main_anim8", R.drawable.main_anim8, 1.0, scale);
		loadFramedBitmap("main_anim9", R.drawable.main_anim9, 1.0, scale);
		loadFramedBitmap("main_anim10", R.drawable.main_anim10, 1.0, scale);
		loadFramedBitmap("balance_bg", R.drawable.main_balance, 1.0, scale);
	}
	
	/**
	 * Centers one row of equally spaced buttons, using the width of sound_btn_on for every slot.
	 * With five 60 px buttons and a gap of 50 on an 800 px screen: sum_length = 300 + 200 = 500,
	 * start_from = 150 and the step is 110, so x = 150, 260, 370, 480, 590.
	 */
	private void layoutMenuButtons(int y, int offsetBetweenButtons, float scale){
		loadFramedBitmap("sound_btn_on", R.drawable.main_but1, 1.0, scale);
		loadFramedBitmap("sound_btn_off", R.drawable.main_but1off, 1.0, scale);
		loadFramedBitmap("howto_btn", R.drawable.main_but3, 1.0, scale);
		loadFramedBitmap("info_btn", R.drawable.main_but5, 1.0, scale);
		loadFramedBitmap("openfeint_btn_on", R.drawable.main_but4, 1.0, scale);
		loadFramedBitmap("openfeint_btn_off", R.drawable.main_but4off, 1.0, scale);
		
		// five buttons (with the accelerometer one) on API level 5 and later, four otherwise
		int buttonCount = 4;
		try {
			// SDK_INT is read by reflection. If the field is missing or can't be accessed, the
			// catch blocks keep the four-button layout.
			if (Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null) >= 5){
				buttonCount = 5;
			}
		} catch (NoSuchFieldException e) {
			buttonCount = 4;
		} catch (SecurityException e) {
			buttonCount = 4;
		} catch (IllegalAccessException e) {
			buttonCount = 4;
		}
		
		
		int sum_length = buttonCount*getBitmap("sound_btn_on").getWidth() + (offsetBetweenButtons*(buttonCount-1));
		int start_from = (Screen.width - sum_length)/2;
		int offset = getBitmap("sound_btn_on").getWidth() + offsetBetweenButtons;
		// Each on/off pair shares one position; which one shows is decided by alpha in
		// refreshButtonStates.
		addSprite("sound_btn_on", "sound_btn_on", "bitmap_paint", "sound_btn_on", new Point(start_from, y), 10, 1);
		addSprite("sound_btn_off", "sound_btn_off", "bitmap_paint", "sound_btn_off", new Point(start_from, y), 10, 1);
		if (buttonCount > 4){
			loadFramedBitmap("accel_btn_on", R.drawable.main_but2, 1.0, scale);
			loadFramedBitmap("accel_btn_off", R.drawable.main_but2off, 1.0, scale);
			addSprite("accel_btn_on", "accel_btn_on", "bitmap_paint", "accel_btn_on", new Point(start_from + offset, y), 10, 1);
			addSprite("accel_btn_off", "accel_btn_off", "bitmap_paint", "accel_btn_off", new Point(start_from + offset, y), 10, 1);
			addSprite("howto_btn", "howto_btn", "bitmap_paint", "howto_btn", new Point(start_from + offset*2, y), 10, 1);
			addSprite("openfeint_btn_on", "openfeint_btn_on", "bitmap_paint", "openfeint_btn_on", new Point(start_from + offset*3, y), 10, 1);
			addSprite("openfeint_btn_off", "openfeint_btn_off", "bitmap_paint", "openfeint_btn_off", new Point(start_from + offset*3, y), 10, 1);
			addSprite("info_btn", "info_btn", "bitmap_paint", "info_btn", new Point(start_from + offset*4, y), 10, 1);
		}
		else{
			// This layout has no accelerometer button, so tilt control is switched on and cannot
			// be toggled from the menu.
			GameState.tiltControl = true;
			addSprite("howto_btn", "howto_btn", "bitmap_paint", "howto_btn", new Point(start_from + offset, y), 10, 1);
			addSprite("openfeint_btn_on", "openfeint_btn_on", "bitmap_paint", "openfeint_btn_on", new Point(start_from + offset*2, y), 10, 1);
			addSprite("openfeint_btn_off", "openfeint_btn_off", "bitmap_paint", "openfeint_btn_off", new Point(start_from + offset*2, y), 10, 1);
			addSprite("info_btn", "info_btn", "bitmap_paint", "info_btn", new Point(start_from + offset*3, y), 10, 1);
		}
	}
	
	/**
	 * Fills a screen-sized bitmap with the source bitmap repeated in both directions, copies it
	 * into a second bitmap stored under name with a matching frame, and adds it as a sprite at z
	 * 1. Every caller passes "back_cell", which is the bitmap loaded just below.
	 */
	private void createTiledBackground(String source, String name, float scale){
		loadFramedBitmap("back_cell", R.drawable.map, 1.0, scale);
		Rect dstRect = new Rect(0, 0, Screen.width/1, Screen.height/1);
		Bitmap canvasbm = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(getBitmap(source), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true); 
		paint.setStyle(Paint.Style.FILL); 
		Canvas canvas = new Canvas(canvasbm);
		Path path = new Path();
		Frame frame = new Frame();

        // dstRect starts at (0,0), so left+right and top+bottom are the screen's far edges and the
        // path covers the whole bitmap.
        path.moveTo(dstRect.left, dstRect.top);
        path.lineTo(dstRect.left + dstRect.right, dstRect.top);
        path.lineTo(dstRect.left + dstRect.right, dstRect.top +dstRect.bottom);
        path.lineTo(dstRect.left, dstRect.top + dstRect.bottom);
        path.lineTo(dstRect.left, dstRect.top);

    	frame.addPoint(dstRect.left, dstRect.top);
    	frame.addPoint(dstRect.left + dstRect.right, dstRect.top);
    	frame.addPoint(dstRect.left + dstRect.right, dstRect.top + dstRect.bottom);
    	frame.addPoint(dstRect.left, dstRect.top + dstRect.bottom);
    	
		canvas.drawPath(path, paint);
		
		
		Bitmap bitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.scale(1, 1);
		c.drawBitmap(canvasbm, 0, 0, getPaint("bitmap_paint"));
		
		// Repeating the first corner gives the frame five points that close the outline.
		frame.addPoint(dstRect.left, dstRect.top);
		
		bitmaps.put(name, bitmap);
		frames.put(name, frame);
		addSprite(name, name, "bitmap_paint", name, new Point(0,0), 1, 1);
		getSprite(name).enabled = false;
		
		// Only the copy is kept in the map, so the intermediate bitmap can be freed.
		canvasbm.recycle();
	}
	
	/**
	 * Sets alpha to 255 on one sprite of each pair and 0 on the other, mirroring the sound,
	 * OpenFeint login and tilt flags. Sound.enabled follows soundOn, and turning sound off also
	 * stops playback.
	 */
	private void refreshButtonStates(){
		Sound.enabled = GameState.soundOn;
		if (GameState.soundOn){
			getSprite("sound_btn_on").paint.setAlpha(255);
			getSprite("sound_btn_off").paint.setAlpha(0);
		}
		else{
			getSprite("sound_btn_on").paint.setAlpha(0);
			getSprite("sound_btn_off").paint.setAlpha(255);
			Sound.stop();
		}
		
		// The login query runs only after the instance check passes, so the button shows as off
		// while OpenFeint has no instance.
		if (OpenFeintInternal.getInstance() != null && OpenFeint.isUserLoggedIn()){
			getSprite("openfeint_btn_on").paint.setAlpha(255);
			getSprite("openfeint_btn_off").paint.setAlpha(0);
		}
		else{
			getSprite("openfeint_btn_on").paint.setAlpha(0);
			getSprite("openfeint_btn_off").paint.setAlpha(255);
		}
		
		// The accelerometer pair exists only in the five-button layout, so its absence is checked
		// first.
		if (getSprite("accel_btn_on") != null){
			if (GameState.tiltControl){
				getSprite("accel_btn_on").paint.setAlpha(255);
				getSprite("accel_btn_off").paint.setAlpha(0);
			}
			else{
				getSprite("accel_btn_on").paint.setAlpha(0);
				getSprite("accel_btn_off").paint.setAlpha(255);
			}
		}
	}

	@Override
	public void update() {
	}

	@Override
	public boolean onTouch(final MotionEvent event) {
		// Taps arriving before init finishes are ignored.
		if (!ready)
			return false;
		// Locking sprites keeps the hit tests from running while another holder of that lock
		// changes the sprite map.
		synchronized (sprites) {
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return false;
		// Raw pixels are divided by zoom to get scene coordinates; with zoom 1.5, a raw x of 300
		// becomes 200.
		Point pos = new Point((int)(event.getRawX()/zoom), (int)(event.getRawY()/zoom));
		// Without a licence only the popup's done button responds, and it closes the activity.
		if (GameState.licensed){
			if (isTapped("play_btn", pos)){
				// Set to -1 before the play action starts.
				GameState.character = -1;
				new PlayButtonAction().enter(this);
			}
			if (isTapped("level_btn", pos)){
				new LevelButtonAction().enter(this);
			}
			if (isTapped("sound_btn_on", pos) || isTapped("sound_btn_off", pos)){
				GameState.soundOn = !GameState.soundOn;
				refreshButtonStates();
				GameState.saveSettings();
			}
			if (isTapped("openfeint_btn_on", pos)){
				Dashboard.open();
			}
			if (isTapped("openfeint_btn_off", pos)){
				// The dashboard opens right away only if the login call has already left the user
				// logged in.
				OpenFeint.login();
				if (OpenFeint.isUserLoggedIn())
					Dashboard.open();
			}
			if (getSprite("accel_btn_on") != null){
				if (isTapped("accel_btn_on", pos) || isTapped("accel_btn_off", pos)){
					GameState.tiltControl = !GameState.tiltControl;
					refreshButtonStates();
				}
			}
			if (isTapped("howto_btn", pos)){
				GameState.nextScreen = 8;
			}
			if (isTapped("info_btn", pos)){
				GameState.nextScreen = 10;
			}
		}
		else{
			if (getSprite("done") != null){
				if (isTapped("done", pos)){
					OfficeRush.getInstance().finish();
				}
			}
		}
		// Every down event handled here reports true, whether or not it hit a button.
		return true;
		}
	}

	@Override
	public void refresh(){
		// Restarts music whenever there is no player.
		if (Sound.player == null){
			Sound.stop();
			Sound.start();
		}
		if (GameState.backPressed){
			GameState.backPressed = false;
			OfficeRush.getInstance().finish();
			Sound.stop();
		}
		// The licence popup is built on the first unlicensed refresh and afterwards only shown or
		// hidden by alpha.
		if (!GameState.licensed){
			if (getBitmap("fail") == null){
				// 0.75 for the 0.72 layouts and 0.5 for the 480 layout.
				float scaleC = (scale == 0.72f)?0.75f:0.5f;
				loadFramedBitmap("fail", R.drawable.license, 1.0, scaleC);
				addSprite("fail","fail","bitmap_paint","fail",new Point((Screen.width - getBitmap("fail").getWidth())/2,(Screen.height - getBitmap("fail").getHeight())/2),1000,1);
				
				loadFramedBitmap("done", R.drawable.end_popup_done, 1.0, scaleC);
				// The button sits inside the popup: its top is 1.5 of its own heights above the
				// popup's bottom. With fail at y 100, fail height 300 and done height 40, y = 400
				// - 60 = 340, so the button ends 20 px above the popup's bottom. z values 1000 and
				// 1001 put both above every other sprite.
				addSprite("done","done","bitmap_paint","done",new Point((Screen.width - getBitmap("done").getWidth())/2,(int)((getSprite("fail").position.y + getBitmap("fail").getHeight()) - getBitmap("done").getHeight()*1.5)),1001,1);
			}
			else{
				getSprite("fail").paint.setAlpha(255);
				getSprite("done").paint.setAlpha(255);
			}
		}
		else{
			if (getBitmap("fail") != null){
				getSprite("fail").paint.setAlpha(0);
				getSprite("done").paint.setAlpha(0);
			}
		}
		// Done on every refresh so that a login made after a tap is shown.
		if (OpenFeintInternal.getInstance() != null && OpenFeint.isUserLoggedIn()){
			getSprite("openfeint_btn_on").paint.setAlpha(255);
			getSprite("openfeint_btn_off").paint.setAlpha(0);
		}
		else{
			getSprite("openfeint_btn_on").paint.setAlpha(0);
			getSprite("openfeint_btn_off").paint.setAlpha(255);
		}
		// gamesPlayed only grows, so this re-sync runs once for each return to the menu after
		// games.
		if (lastGamesPlayed < GameState.gamesPlayed){
			refreshButtonStates();
			lastGamesPlayed = GameState.gamesPlayed;
		}
	}

	@Override
	public void init() {
		// Reset each time the menu is built.
		PuzzleScene.levelNumber = 0;
		resources = OfficeRush.getInstance().getResources();
		Paint bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true); 
		bitmapPaint.setDither(true);
	  	paints.put("bitmap_paint", bitmapPaint);
	  	// The scene is drawn with no offset.
	  	offsetX = 0; offsetY = 0;
	  	
	  	// The balance is the sum of the five saved score groups.
	  	totalScore = GameState.getScore(GameState.securityScores) + GameState.getScore(GameState.secretaryScores)
				       + GameState.getScore(GameState.managerScores) + GameState.getScore(GameState.ceoScores)
				       + GameState.getScore(GameState.janitorScores);
	  	
	  	// The 800 and default cases share scale 0.72 and differ only in x coordinates; the default
	  	// shifts the art right, for example main_bg at 97 instead of 70.
	  	switch(Screen.width){
			case 480:
				scale = 0.47f;
				loadMainMenuAssets(scale);
				
				// The tiled background uses 0.5 here, while the other assets use 0.47.
				createTiledBackground("back_cell", "bg", 0.5f);
				
				addSprite("main_bg", "main_bg", "bitmap_paint", "main_bg", new Point(26,21), 1, 1);
				addSprite("play_btn", "play_btn", "bitmap_paint", "play_btn", new Point(92,69), 10, 1);
				addSprite("play_btn_end", "play_btn_end", "bitmap_paint", "play_btn_end", new Point(290,69), 10, 1);
				addSprite("level_btn", "level_btn", "bitmap_paint", "level_btn", new Point(89,149), 10, 1);
				addSprite("level_btn_end", "level_btn_end", "bitmap_paint", "level_btn_end", new Point(284,149), 10, 1);
				// A ten-frame sprite whose first image is main_anim1.
				addSprite("main_anim", "main_anim1", "bitmap_paint", "main_anim1", new Point(210,100), 5, 10);
				addSprite("balance_bg", "balance_bg", "bitmap_paint", "balance_bg", new Point(350,-20), 5, 10);
				createTextSprite("balance_text", "bitmap_paint", 
						resources.getString(R.string.balance_text), 15, new Point(381, 12), 10, Color.RED, "MarkerFeltThinRegular.ttf");
				// Must follow balance_text: its x comes from that sprite's textPosition for the
				// value string at the same font size.
				createTextSprite("balance_value", "bitmap_paint", 
						"$" + totalScore, 20, 
						new Point(((Sprite) sprites.get("balance_text")).textPosition("$" + totalScore, 20, "MarkerFeltThinRegular.ttf").x, 32), 10, Color.RED, "MarkerFeltThinRegular.ttf");
				// Runs after bitmap_paint is registered and the assets are loaded, since it adds
				// sprites that use them.
				layoutMenuButtons(252, 15, scale);
				break;
			case 800:
				scale = 0.72f;
				loadMainMenuAssets(scale);
				
				createTiledBackground("back_cell", "bg", scale);
				
				addSprite("main_bg", "main_bg", "bitmap_paint", "main_bg", new Point(70,30), 1, 1);
				addSprite("play_btn", "play_btn", "bitmap_paint", "play_btn", new Point(170,103), 10, 1);
				addSprite("play_btn_end", "play_btn_end", "bitmap_paint", "play_btn_end", new Point(469,103), 10, 1);
				addSprite("level_btn", "level_btn", "bitmap_paint", "level_btn", new Point(164,224), 10, 1);
				addSprite("level_btn_end", "level_btn_end", "bitmap_paint", "level_btn_end", new Point(460,224), 10, 1);
				addSprite("main_anim", "main_anim1", "bitmap_paint", "main_anim1", new Point(350,147), 5, 10);
				addSprite("balance_bg", "balance_bg", "bitmap_paint", "balance_bg", new Point(600,-40), 5, 10);
				createTextSprite("balance_text", "bitmap_paint", 
						resources.getString(R.string.balance_text), 25, new Point(645, 20), 10, Color.RED, "MarkerFeltThinRegular.ttf");
				createTextSprite("balance_value", "bitmap_paint", 
						"$" + totalScore, 30, 
						new Point(((Sprite) sprites.get("balance_text")).textPosition("$" + totalScore, 30, "MarkerFeltThinRegular.ttf").x, 52), 10, Color.RED, "MarkerFeltThinRegular.ttf");

				layoutMenuButtons(380, 50, scale);
				break;
			default:
				scale = 0.72f;
				loadMainMenuAssets(scale);
				
				createTiledBackground("back_cell", "bg", scale);
				
				addSprite("main_bg", "main_bg", "bitmap_paint", "main_bg", new Point(97,30), 1, 1);
				addSprite("play_btn", "play_btn", "bitmap_paint", "play_btn", new Point(197,103), 10, 1);
				addSprite("play_btn_end", "play_btn_end", "bitmap_paint", "play_btn_end", new Point(497,103), 10, 1);
				addSprite("level_btn", "level_btn", "bitmap_paint", "level_btn", new Point(190,224), 10, 1);
				addSprite("level_btn_end", "level_btn_end", "bitmap_paint", "level_btn_end", new Point(487,224), 10, 1);
				addSprite("main_anim", "main_anim1", "bitmap_paint", "main_anim1", new Point(377,147), 5, 10);
				addSprite("balance_bg", "balance_bg", "bitmap_paint", "balance_bg", new Point(654,-40), 5, 10);
				createTextSprite("balance_text", "bitmap_paint", 
						resources.getString(R.string.balance_text), 25, new Point(700, 20), 10, Color.RED, "MarkerFeltThinRegular.ttf");
				createTextSprite("balance_value", "bitmap_paint", 
						"$" + totalScore, 30, 
						new Point(((Sprite) sprites.get("balance_text")).textPosition("$" + totalScore, 30, "MarkerFeltThinRegular.ttf").x, 52), 10, Color.RED, "MarkerFeltThinRegular.ttf");
				layoutMenuButtons(380, 50, scale);
				break;
		}
	  	
	  	new MainAnimAction().enter(this);
	  	// Needs the button sprites from layoutMenuButtons to exist.
	  	refreshButtonStates();
	  	// Set only after all sprites exist, so onTouch can use them from here on.
	  	ready = true;
	  	
	  	lastGamesPlayed = GameState.gamesPlayed;
	}
}
