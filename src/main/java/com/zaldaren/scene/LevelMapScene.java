/*
 * Builds and runs a level-select screen with five doors and avatars, a staircase of six steps
 * carrying star and square markers, level buttons with lock overlays, and a tiled full-screen
 * background. init creates the paints and places every sprite at fixed coordinates for the screen
 * width. layoutStairs then adds the star and square grid and computes unlockedLevels from the
 * per-level stage tables, and showLevel(1) sets the first view. After init, changing the view only
 * switches paint alpha between 0 and 255. A door tap only records selectedDoor and raises
 * doorPending, which the next refresh applies through showLevel; a level-button tap writes
 * character, level and next screen into GameState and saves it.
 */
package com.zaldaren.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.zaldaren.engine.core.Frame;
import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.engine.core.Sound;
import com.zaldaren.engine.core.Sprite;
import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

/**
 * level select scene
 */
public final class LevelMapScene extends SceneBase
{
    int lineOffsetX = 35;

    /**
     * Highest door that shows as open, from 1 to 6. It is set only at the end of layoutStairs and
     * read by showLevel, so layoutStairs must run first. Doors 1 to unlockedLevels use the open
     * gray image and the rest use the closed one; 6 leaves all five open.
     */
    private int unlockedLevels;
    /**
     * Passed as the fourth argument to createTextSprite and textPosition, and also used as the
     * vertical gap between the name line and the revenue line under each door. It is 15 on the
     * 480-wide layout and 20 on the others.
     */
    private int avatarSpacing;
    /**
     * Recomputed on every showLevel from the table being shown. It decides how the bonus button
     * looks, and in onTouch whether a tap on that button starts level 6.
     */
    private boolean bonusUnlocked = false;
    /**
     * Door from 1 to 5 that was tapped last. It becomes GameState.character when a level button is
     * tapped, and starts at 1 to match the showLevel(1) at the end of init.
     */
    private int selectedDoor = 1;
    /**
     * Bitmap scale for the current screen width, 0.47 or 0.72, chosen in init. layoutStairs
     * derives its star inset from this value.
     */
    private float scale = 1.0f;
    /**
     * Raised by onTouch and cleared by refresh, which then calls showLevel(selectedDoor), so the
     * redraw runs in refresh and not inside the touch handler.
     */
    private boolean doorPending = false;

	/**
	 * The five revenue figures are read from GameState once, when the scene object is built.
	 * layoutAvatars turns each one into a "$" text sprite only if that sprite doesn't exist yet,
	 * so a later change in GameState isn't shown by this instance.
	 */
	private int revenue1 = GameState.getInt(GameState.REVENUE_KEY_1);
	private int revenue2 = GameState.getInt(GameState.REVENUE_KEY_2);
	private int revenue3 = GameState.getInt(GameState.REVENUE_KEY_3);
	private int revenue4 = GameState.getInt(GameState.REVENUE_KEY_4);
	private int revenue5 = GameState.getInt(GameState.REVENUE_KEY_5);
	
	/**
	 * Registers each bitmap under a short name at the given scale, with 1.0 as the third argument
	 * in every call. It must run before the getBitmap calls in init, because step and door
	 * positions are computed from these bitmaps' sizes. The blue avatar images are used for the
	 * door row and the plain ones for the figure on the stairs.
	 */
	private void loadSprites(float scale)
    {
		loadFramedBitmap("step", R.drawable.ls_rush_stairs, 1.0, scale);
		loadFramedBitmap("rush_line", R.drawable.ls_rush_line, 1.0, scale);

		loadFramedBitmap("level_button1", R.drawable.ls_01, 1.0, scale);
		loadFramedBitmap("level_button2", R.drawable.ls_02, 1.0, scale);
		loadFramedBitmap("level_button3", R.drawable.ls_03, 1.0, scale);
		loadFramedBitmap("level_button4", R.drawable.ls_04, 1.0, scale);
		loadFramedBitmap("level_button5", R.drawable.ls_05, 1.0, scale);
		// Button 6 is the bonus. Buttons 2 to 6 each have a lock image, but button 1 has none, and
		// showLevel never locks it.
		loadFramedBitmap("level_button6", R.drawable.ls_06bonus, 1.0, scale);
		loadFramedBitmap("level_button2_lock", R.drawable.ls_02_lock, 1.0, scale);
		loadFramedBitmap("level_button3_lock", R.drawable.ls_03_lock, 1.0, scale);
		loadFramedBitmap("level_button4_lock", R.drawable.ls_04_lock, 1.0, scale);
		loadFramedBitmap("level_button5_lock", R.drawable.ls_05_lock, 1.0, scale);
		loadFramedBitmap("level_button6_lock", R.drawable.ls_06bonus_lock, 1.0, scale);

		loadFramedBitmap("sq_gray", R.drawable.ls_rush_sq_gray, 1.0, scale);
		loadFramedBitmap("sq_red", R.drawable.ls_rush_sq_red, 1.0, scale);
		loadFramedBitmap("star_gray", R.drawable.ls_star_grey , 1.0, scale);
		loadFramedBitmap("star_red", R.drawable.ls_star_red , 1.0, scale);

		loadFramedBitmap("door_gray_closed", R.drawable.ls_door_gray, 1.0, scale);
		loadFramedBitmap("door_gray", R.drawable.ls_door_open_gray, 1.0, scale);
		loadFramedBitmap("door_blue", R.drawable.ls_door_open_blue, 1.0, scale);
		loadFramedBitmap("ceo", R.drawable.ls_ceo_blue, 1.0, scale);
		loadFramedBitmap("janitor", R.drawable.ls_janitor_blue, 1.0, scale);
		loadFramedBitmap("manager", R.drawable.ls_manager_blue, 1.0, scale);
		loadFramedBitmap("secretary", R.drawable.ls_secretary_blue, 1.0, scale);
		loadFramedBitmap("security", R.drawable.ls_security_blue, 1.0, scale);

		loadFramedBitmap("ceo_step", R.drawable.ls_ceo, 1.0, scale);
		loadFramedBitmap("janitor_step", R.drawable.ls_janitor, 1.0, scale);
		loadFramedBitmap("manager_step", R.drawable.ls_manager, 1.0, scale);
        loadFramedBitmap("secretary_step", R.drawable.ls_secretary, 1.0, scale);
		loadFramedBitmap("security_step", R.drawable.ls_security, 1.0, scale);

		loadFramedBitmap("exit_button", R.drawable.exit, 1.0, scale);
	}

    /**
     * Redraws the scene for one door from 1 to 5 by setting each sprite's paint alpha to 0 or 255.
     * Entry s of that level's stage table gives the lit star count for step s+1. The table needs
     * at least five entries, because the sum loop and the lock loop index 0 to 4 without a length
     * check. A sixth entry, if present, drives only step 6's stars.
     */
    private void showLevel(int level)
    {
    	// Debug trace printed to standard output on every call.
    	System.out.println(">>>Setlevel called");

    	// A null table falls back to the default, so the loops below still have entries to read.
    	int[] stageTable=StageTables.getStageTable(level);
    	if (stageTable == null)
    		stageTable = GameState.DEFAULT_STAGE_TABLE;

		int unlocked = unlockedLevels;

		// Hides every door highlight, row avatar and stair avatar first, then chooses the open or
		// closed gray door by comparing the door number with unlockedLevels. For example,
		// unlockedLevels 3 leaves doors 1 to 3 open and doors 4 and 5 closed.
		for(int i=1; i<=5; i++)
			{
			getSprite("door_blue" + i).paint.setAlpha(0);
			getSprite("avatar" + i).paint.setAlpha(0);
			getSprite("avatar_step" + i).paint.setAlpha(0);
            if(i<=unlocked)
				{
		        getSprite("door_gray" + i).paint.setAlpha(255);
			    getSprite("door_gray_closed" + i).paint.setAlpha(0);
				}
            else
				{
				getSprite("door_gray" + i).paint.setAlpha(0);
				getSprite("door_gray_closed" + i).paint.setAlpha(255);
  				}
			}
		// Only the chosen door gets the blue image, which sits at the same point as that door's
		// two gray images.
		getSprite("door_blue" + level).paint.setAlpha(255);

		// The bonus needs a total of at least 15 over the first five entries. For example,
		// 3,3,3,3,3 sums to 15 and unlocks it, while 3,3,3,3,2 sums to 14 and leaves it locked.
		bonusUnlocked = false;
		int ss = 0;
		for(int i=0 ; i<5; i++)
			ss+=stageTable[i];

		if (ss >= 15)
			bonusUnlocked = true;

		// layoutAvatars receives unlockedLevels so it can hide the labels under closed doors, and
		// it also highlights the labels of the chosen door.
		getSprite("avatar" + level).paint.setAlpha(255);

	    layoutAvatars(level, unlockedLevels);
		getSprite("avatar_step" + level).paint.setAlpha(255);

        // For each of the six steps, lights the first stageTable[s] of its three star slots, and
        // every lit slot also lights its column of s+2 red squares, so higher steps have taller
        // columns. For example, stageTable[2] = 1 shows star_red2_0 and sq_red2_0_0 to sq_red2_0_3
        // and hides slots 1 and 2. Steps beyond the table's length are left as they are.
        for(int s=0; s < 6; s++)
			{
			if(s < stageTable.length)
				{
				int stars = stageTable[s];
				
				for(int e = 0; e<3; e++)
					 {
					 if(e < stars)
						{
						for(int q=0; q< s + 2; q++)
							{
							getSprite("sq_red" + s + "_" + e+ "_" + q).paint.setAlpha(255);
							}
						getSprite("star_red" + s + "_" + e).paint.setAlpha(255);
						}
					 else
						{
						getSprite("star_red" + s + "_" + e).paint.setAlpha(0);
						for(int q=0; q< s + 2; q++)
							{
							getSprite("sq_red" + s + "_" + e+ "_" + q).paint.setAlpha(0);
							}
						}
					 }
				}
			}

        // Button b+1 is unlocked when stage b has at least one star; a zero hides the button and
        // shows its lock overlay. For example, stageTable[1] == 0 locks button 3. Button 1 is
        // never changed here.
        for(int b = 5; b>0; b--)
            {
           	if(stageTable[b-1]==0)
                {
                getSprite("level_button" + (b+1)).paint.setAlpha(0);
                getSprite("level_button" + (b+1) + "_lock").paint.setAlpha(255);
                }
          	else
                {
                getSprite("level_button" + (b+1)).paint.setAlpha(255);
                getSprite("level_button" + (b+1) + "_lock").paint.setAlpha(0);
                }

            }

		// The b = 5 pass above set button 6 from stageTable[4]; this block overwrites that, so the
		// bonus button depends only on the star total.
		if(!bonusUnlocked)
			{
			getSprite("level_button" + 6).paint.setAlpha(0);
        	getSprite("level_button" + 6 + "_lock").paint.setAlpha(255);
			}
		else{
		getSprite("level_button" + 6).paint.setAlpha(255);
		getSprite("level_button" + 6 + "_lock").paint.setAlpha(0);
		}
	}

	/**
	 * Puts a name line and a "$revenue" line under each door, in the gray font colour, plus a
	 * highlighted copy of each that uses the transparent paint and is added with 11 instead of 10.
	 * Each text sprite is created only if it is missing, so the first call, from init through
	 * showLevel(1), builds all twenty and later calls only set alpha. The x of each line comes
	 * from that door's textPosition for the string.
	 */
	private void layoutAvatars(int level, int unlocked)
	{
		int sec_text = OfficeRush.getInstance().getResources().getColor(R.color.gray_font);
		int sec_text_pressed = OfficeRush.getInstance().getResources().getColor(R.color.highlight_font);

        int door_height = getBitmap("door_blue").getHeight();
        // All five doors in a layout share one y, so door 1's y and the door_blue height place
        // every text row.
        int door_Y = (int) getSprite("door_blue1").position.y;

        // Name order matches the avatar order set in init: security, secretary, manager, ceo,
        // janitor.
        if(getSprite("avatar_text1") == null)
        	{
        	createTextSprite("avatar_text1", "bitmap_paint", OfficeRush.getInstance().getResources().getString(R.string.security), avatarSpacing, new Point(((Sprite) sprites.get("door_blue1")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.security), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 10,
			                 sec_text, "segoui.ttf");
        	}
		if(getSprite("avatar_text2") == null)
	    	{
	    	createTextSprite("avatar_text2", "bitmap_paint", OfficeRush.getInstance().getResources().getString(R.string.secretary), avatarSpacing, new Point(((Sprite) sprites.get("door_blue2")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.secretary), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 10,
			                 sec_text, "segoui.ttf");

	    	}
		if(getSprite("avatar_text3") == null)
		    {
			createTextSprite("avatar_text3", "bitmap_paint", OfficeRush.getInstance().getResources().getString(R.string.manager), avatarSpacing, new Point(((Sprite) sprites.get("door_blue3")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.manager), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 10,
			                 sec_text, "segoui.ttf");
		    }
		if(getSprite("avatar_text4") == null)
	        {
	        createTextSprite("avatar_text4", "bitmap_paint", OfficeRush.getInstance().getResources().getString(R.string.ceo), avatarSpacing, new Point(((Sprite) sprites.get("door_blue4")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.ceo), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 10,
			                 sec_text, "segoui.ttf");

	        }

		if(getSprite("avatar_text5") == null)
		    {
		    createTextSprite("avatar_text5", "bitmap_paint", OfficeRush.getInstance().getResources().getString(R.string.janitor), avatarSpacing, new Point(((Sprite) sprites.get("door_blue5")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.janitor), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 10,
			                 sec_text, "segoui.ttf");

		    }

		// Highlight copies sit on exactly the same points as the normal lines, so raising one's
		// alpha shows the highlight colour in place of the gray.
		if(getSprite("avatar_text1b") == null)
    	    {
			createTextSprite("avatar_text1b", "bitmap_paint_transparent", OfficeRush.getInstance().getResources().getString(R.string.security), avatarSpacing, new Point(((Sprite) sprites.get("door_blue1")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.security), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 11,
			sec_text_pressed, "segoui.ttf");

		    }
    	if(getSprite("avatar_text2b") == null)
    	    {
    	    createTextSprite("avatar_text2b", "bitmap_paint_transparent", OfficeRush.getInstance().getResources().getString(R.string.secretary), avatarSpacing, new Point(((Sprite) sprites.get("door_blue2")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.secretary), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 11,
			sec_text_pressed, "segoui.ttf");

    	    }
    	if(getSprite("avatar_text3b") == null)
            {
            createTextSprite("avatar_text3b", "bitmap_paint_transparent", OfficeRush.getInstance().getResources().getString(R.string.manager), avatarSpacing, new Point(((Sprite) sprites.get("door_blue3")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.manager), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 11,
			sec_text_pressed, "segoui.ttf");

            }
    	if(getSprite("avatar_text4b") == null)
            {
            createTextSprite("avatar_text4b", "bitmap_paint_transparent", OfficeRush.getInstance().getResources().getString(R.string.ceo), avatarSpacing, new Point(((Sprite) sprites.get("door_blue4")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.ceo), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 11,
			sec_text_pressed, "segoui.ttf");

            }
		if(getSprite("avatar_text5b") == null)
            {
            createTextSprite("avatar_text5b", "bitmap_paint_transparent", OfficeRush.getInstance().getResources().getString(R.string.janitor), avatarSpacing, new Point(((Sprite) sprites.get("door_blue5")).textPosition(OfficeRush.getInstance().getResources().getString(R.string.janitor), avatarSpacing, "segoui.ttf").x, door_Y + door_height + 0), 11,
			sec_text_pressed, "segoui.ttf");
    

            }


        // The revenue line sits one avatarSpacing below the name line, for example 20 pixels lower
        // on the 800-wide and default layouts.
        if(getSprite("avatar_revenue1") == null)
	        {
	        createTextSprite("avatar_revenue1", "bitmap_paint", "$" + revenue1, avatarSpacing, new Point(((Sprite) sprites.get("door_blue1")).textPosition("$" + revenue1, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 10,
			sec_text, "segoui.ttf");

	        }
	    if(getSprite("avatar_revenue2") == null)
		    {
		    createTextSprite("avatar_revenue2", "bitmap_paint", "$" + revenue2, avatarSpacing, new Point(((Sprite) sprites.get("door_blue2")).textPosition("$" + revenue2, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 10,
			sec_text, "segoui.ttf");

		    }
	    if(getSprite("avatar_revenue3") == null)
		    {
		    createTextSprite("avatar_revenue3", "bitmap_paint", "$" + revenue3, avatarSpacing, new Point(((Sprite) sprites.get("door_blue3")).textPosition("$" + revenue3, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 10,
			sec_text, "segoui.ttf");

		    }
	    if(getSprite("avatar_revenue4") == null)
	        {
	        createTextSprite("avatar_revenue4", "bitmap_paint", "$" + revenue4, avatarSpacing, new Point(((Sprite) sprites.get("door_blue4")).textPosition("$" + revenue4, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 10,
			sec_text, "segoui.ttf");

	        }
        if(getSprite("avatar_revenue5") == null)
	        {
	        createTextSprite("avatar_revenue5", "bitmap_paint", "$" + revenue5, avatarSpacing, new Point(((Sprite) sprites.get("door_blue5")).textPosition("$" + revenue5, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 10,
			sec_text, "segoui.ttf");

	        }


        if(getSprite("avatar_revenue1b") == null)
    	    {
        	createTextSprite("avatar_revenue1b", "bitmap_paint_transparent", "$" + revenue1, avatarSpacing, new Point(((Sprite) sprites.get("door_blue1")).textPosition("$" + revenue1, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 11,sec_text_pressed, 
        			"segoui.ttf");
    	    }
        if(getSprite("avatar_revenue2b") == null)
    	    {
    	    createTextSprite("avatar_revenue2b", "bitmap_paint_transparent", "$" + revenue2, avatarSpacing, new Point(((Sprite) sprites.get("door_blue2")).textPosition("$" + revenue2, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 11,sec_text_pressed, 
			"segoui.ttf");
    	    }
        if(getSprite("avatar_revenue3b") == null)
            {
            createTextSprite("avatar_revenue3b", "bitmap_paint_transparent", "$" + revenue3, avatarSpacing, new Point(((Sprite) sprites.get("door_blue3")).textPosition("$" + revenue3, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 11,sec_text_pressed, 
    			"segoui.ttf");
            }
        if(getSprite("avatar_revenue4b") == null)
            {
            createTextSprite("avatar_revenue4b", "bitmap_paint_transparent", "$" + revenue4, avatarSpacing, new Point(((Sprite) sprites.get("door_blue4")).textPosition("$" + revenue4, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 11,sec_text_pressed, 
    			"segoui.ttf");
            }
        if(getSprite("avatar_revenue5b") == null)
            {
            createTextSprite("avatar_revenue5b", "bitmap_paint_transparent", "$" + revenue5, avatarSpacing, new Point(((Sprite) sprites.get("door_blue5")).textPosition("$" + revenue5, avatarSpacing, "segoui.ttf").x, door_Y + door_height + avatarSpacing), 11, sec_text_pressed, 
			"segoui.ttf");
            }


		// Hides all four text sprites under doors above unlocked; with unlocked at 6 the loop body
		// never runs. The normal lines under open doors are not set here, so they keep the alpha
		// they had when created.
		for (int i = 5; i > unlocked; i--)
			{
			getSprite("avatar_text" + i).paint.setAlpha(0);
			getSprite("avatar_revenue" + i).paint.setAlpha(0);
			getSprite("avatar_text" + i + "b").paint.setAlpha(0);
			getSprite("avatar_revenue" + i + "b").paint.setAlpha(0);			
			}
        
		// Hides every highlight, then shows only the chosen door's pair, so one door's labels are
		// highlighted at a time.
		for(int i = 1; i<=5; i++)
			{
			getSprite("avatar_text" + i + "b").paint.setAlpha(0);
			getSprite("avatar_revenue" + i + "b").paint.setAlpha(0);			
			}

		getSprite("avatar_text" + level + "b").paint.setAlpha(255);	
		getSprite("avatar_revenue" + level + "b").paint.setAlpha(255);
	}

	/**
	 * Adds the star and square sprites to the six steps, then computes unlockedLevels. xoff widens
	 * the spacing between star columns, yoff moves the square columns down from each step's top,
	 * and goff moves the star row down from step1's bottom. It must run after step1 to step6 exist
	 * and before showLevel, which changes the alpha of the sprites named here.
	 */
	private void layoutStairs(int xoff, int yoff, int goff)
    {
		// One star row serves every step. It sits at step1's bottom plus goff, and step1 is the
		// lowest step because each later step is placed higher.
		int ybase = (int) (getSprite("step1").position.y + getBitmap("step").getHeight() + goff);

        int graywidth = getBitmap("sq_gray").getWidth();
		// The +1 leaves a one-pixel gap between stacked squares.
		int grayheight = getBitmap("sq_gray").getHeight() + 1;
		int starwidth = graywidth + xoff;
        // The left edge of the gray column sits one star-column width in from the step's right
        // edge.
        int grayxoffset =  getBitmap("step").getWidth() - starwidth ;
        // The star inset scales with the layout: (int)(12*0.47) = 5 on the 480-wide screen and
        // (int)(12*0.72) = 8 on the others.
        int offset = (int) (12 * scale);

        // Step i+1 gets three star slots, a grid of three columns of i+2 red squares, and one gray
        // column of i+2 squares. Over six steps that adds 81 red squares, 27 gray squares and 18
        // stars of each colour.
        for(int i = 0; i<6; i++)
			{
			int xstart = (int) getSprite("step" + (i+1)).position.x;
			int ystart = (int) getSprite("step" + (i+1)).position.y;

			for(int j = 0; j < 3; j++)
		        {
		        // The red star (added with 10) and the gray star (added with 1) share one point,
		        // and showLevel changes only the red one's alpha.
		        addSprite("star_red"+ i + "_" + j, "star_red", "bitmap_paint", "star_red", new Point(xstart + offset + j * starwidth, ybase), 10, 1);

		        for(int k=0; k < (i+2); k++)
		        	{
		        	addSprite("sq_red" + i + "_" + j + "_" + k, "sq_red","bitmap_paint", "sq_red", new Point(xstart + offset +j*starwidth, ystart + k*grayheight + yoff), 1, 1);
		        	}

		        addSprite("star_gray" + i + "_" + j, "star_gray", "bitmap_paint", "star_gray", new Point(xstart + offset + j*starwidth, ybase), 1, 1);
		        }

			for(int k =0; k<(i+2); k++)
				{
				addSprite("sq_gray" + i + "_" + k, "sq_gray","bitmap_paint", "sq_gray", new Point(xstart + grayxoffset, ystart + k*grayheight + yoff), 1, 1);
				}
	        }

		// Walks the level tables from level 1. The first table with a zero or negative value among
		// its first five entries stops the loop, and that level number becomes unlockedLevels. For
		// example, levels 1 and 2 with no zero entry and level 3 with one give 3, which opens
		// doors 1 to 3.
		boolean locked = false;
		int lvl;

		for(lvl = 1; lvl <= 5; lvl++)
			{
			int[] ar = StageTables.getStageTable(lvl);
			for (int i = 0; i < 5; i++)
				if (ar[i] <= 0)
					locked = true;

			if (locked)
				break;
			}
		// ends at 6 when every level has been played
		unlockedLevels=lvl;
    }

	/**
	 * Renders a screen-sized bitmap filled with a repeating tile of the named bitmap, and
	 * registers it with a matching Frame as a disabled sprite called name. It loads the map
	 * drawable as back_cell at the given scale before building the shader.
	 */
	private void createBackground(String sprite, String name, float scale)
    {
		// With tw and th at 1, the rectangle covers the full screen and the scale step below
		// copies pixels 1:1.
		int tw = 1, th = 1;
		loadFramedBitmap("back_cell", R.drawable.map, 1.0, scale);

		Rect rect = new Rect(0, 0, Screen.width / tw, Screen.height / th);
    	Bitmap bitmap = Bitmap.createBitmap(rect.width(),  rect.height(), Bitmap.Config.ARGB_8888);

		// tileShader is static, so it is built only the first time any instance reaches this line,
		// from that call's bitmap and scale. Later instances reuse it.
		if(tileShader == null)
			tileShader = new BitmapShader(getBitmap(sprite), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        
		Paint tilePaint = new Paint();
		tilePaint.setShader(tileShader);

		tilePaint.setFilterBitmap(true);
		tilePaint.setAntiAlias(true);
		tilePaint.setStyle(Paint.Style.FILL);

    	Canvas canvas = new Canvas(bitmap);

    	// Because rect.left and rect.top are 0, left+right and top+bottom are just the width and
    	// height, so the path and the frame trace the four screen corners.
    	Path outline = new Path();
    	Frame frame = new Frame();

    	outline.moveTo(rect.left, rect.top);
    	outline.lineTo(rect.left + rect.right, rect.top);
    	outline.lineTo(rect.left + rect.right, rect.top + rect.bottom);
    	outline.lineTo(rect.left, rect.top + rect.bottom);
    	outline.lineTo(rect.left, rect.top);

    	frame.addPoint(rect.left, rect.top);
    	frame.addPoint(rect.left + rect.right, rect.top);
    	frame.addPoint(rect.left + rect.right, rect.top + rect.bottom);
    	frame.addPoint(rect.left, rect.top + rect.bottom);

    	canvas.drawPath(outline, tilePaint);

		// A second bitmap receives the tiled image through a canvas scaled by 1/tw and 1/th; only
		// this copy is stored.
		Bitmap scaled = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas scaled_canvas = new Canvas(scaled);
		scaled_canvas.scale(1.0f/tw, 1.0f/th);
		scaled_canvas.drawBitmap(bitmap, 0, 0, getPaint("bitmap_paint"));
		
    	// The frame gets a fifth point, back at the top-left corner, after the four corners.
    	frame.addPoint(rect.left, rect.top);
    	bitmaps.put(name, scaled);
    	frames.put(name, frame);

    	addSprite(name, name, "bitmap_paint", name, new Point(rect.left, rect.top), 0, 1);

        getSprite(name).enabled = false;

        // Only the scaled copy is kept in bitmaps, so the temporary bitmap is recycled.
        bitmap.recycle();
    }

	static Shader tileShader = null;

	static int instanceCount = 0;
 
    /**
     * Builds the scene once: two paints, then a fixed layout chosen by screen width, then the
     * initial door. Within a layout, each step sits xstep to the right of the previous one and
     * about ystep higher, where ystep is half a step's height. The level buttons share one row
     * under the steps, with lock overlays on the same points. ready is set last, so onTouch
     * ignores input until every sprite exists.
     */
    @Override
	public final void init()
    {
        Paint p;
        p=new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);
        paints.put("bitmap_paint", p);

        // The transparent paint starts at alpha 0. The highlight text sprites use it, so they stay
        // invisible until layoutAvatars raises the chosen pair.
        Paint p1;
        p1=new Paint();
        p1.setAlpha(0);
        p1.setAntiAlias(true);
        p1.setFilterBitmap(true);
        p1.setDither(true);
        paints.put("bitmap_paint_transparent", p1); 
        
    	offsetX = 0;
		offsetY = 0;
        scale=1.0f;

		// Only an exact match picks a layout: a width of 480 or 800 gets its own, and every other
		// width falls to default.
		switch (Screen.width)
	   		{
	   		case 480:
	   			{scale=0.47f;

				// The 480 layout loads bitmaps at 0.47 but loads the background at 0.5.
				loadSprites(scale);
	            createBackground("back_cell", "bg", 0.5f);
    	
        		// Neighbouring steps overlap by 5 pixels. For example, a 60×40 step bitmap gives
        		// xstep 55 and ystep 20, which puts step3 at (2×55+77, 90−2×20) = (187, 50).
        		int xstep = getBitmap("step").getWidth();
        		xstep = xstep - 5;
        
        		int ystep = getBitmap("step").getHeight();
        		ystep = ystep / 2;
        
        		addSprite("step1", "step", "bitmap_paint", "step", new Point(77, 90), 1, 1);
        		addSprite("step2", "step", "bitmap_paint", "step", new Point(xstep + 77, 90 - ystep), 1, 1);
        		addSprite("step3", "step", "bitmap_paint", "step", new Point(xstep*2 + 77, 90 - ystep*2), 1, 1);
        		addSprite("step4", "step", "bitmap_paint", "step", new Point(xstep*3 + 77, 90 - ystep*3 + 1), 1, 1);
        		addSprite("step5", "step", "bitmap_paint", "step", new Point(xstep*4 + 77, 90 - ystep*4 + 2), 1, 1);
        		addSprite("step6", "step", "bitmap_paint", "step", new Point(xstep*5 + 77, 90 - ystep*5 + 3), 1, 1);

				addSprite("rush_line", "rush_line", "bitmap_paint", "rush_line", new Point(35, 108 + 12), 1, 1);
        		addSprite("level_button1", "level_button1", "bitmap_paint", "level_button1", new Point(77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button2", "level_button2", "bitmap_paint", "level_button2", new Point(xstep + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button3", "level_button3", "bitmap_paint", "level_button3", new Point(xstep*2 + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button4", "level_button4", "bitmap_paint", "level_button4", new Point(xstep*3 + 77 + 7, 134 + 12), 1,1);
        		addSprite("level_button5", "level_button5", "bitmap_paint", "level_button5", new Point(xstep*4 + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button6", "level_button6", "bitmap_paint", "level_button6", new Point(xstep*5 + 77 + 7, 134 + 12), 1, 1);

        		// Lock overlays share the buttons' points, and showLevel sets one of each pair to
        		// 255 and the other to 0.
        		addSprite("level_button2_lock", "level_button2_lock", "bitmap_paint", "level_button2_lock", new Point(xstep + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button3_lock", "level_button3_lock", "bitmap_paint", "level_button3_lock", new Point(xstep*2 + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button4_lock", "level_button4_lock", "bitmap_paint", "level_button4_lock", new Point(xstep*3 + 77 + 7, 134 + 12), 1,1);
        		addSprite("level_button5_lock", "level_button5_lock", "bitmap_paint", "level_button5_lock", new Point(xstep*4 + 77 + 7, 134 + 12), 1, 1);
        		addSprite("level_button6_lock", "level_button6_lock", "bitmap_paint", "level_button6_lock", new Point(xstep*5 + 77 + 7, 134 + 12), 1, 1);

        		// Doors are 92 pixels apart. The open, closed and blue images of a door share a
        		// point, so alpha alone decides which one shows.
        		addSprite("door_gray1", "door_gray", "bitmap_paint", "door_gray", new Point(25, 198 + 12), 1, 1);
        		addSprite("door_gray2", "door_gray", "bitmap_paint", "door_gray", new Point(25+92, 198 + 12), 1, 1);
        		addSprite("door_gray3", "door_gray", "bitmap_paint", "door_gray", new Point(25+92*2, 198 + 12), 1, 1);
        		addSprite("door_gray4", "door_gray", "bitmap_paint", "door_gray", new Point(25+92*3, 198 + 12), 1, 1);
        		addSprite("door_gray5", "door_gray", "bitmap_paint", "door_gray", new Point(25+92*4, 198 + 12), 1, 1);

        		addSprite("door_gray_closed1", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(25, 198 + 12), 1, 1);
        		addSprite("door_gray_closed2", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(25+92, 198 + 12), 1, 1);
        		addSprite("door_gray_closed3", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(25+92*2, 198 + 12), 1, 1);
        		addSprite("door_gray_closed4", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(25+92*3, 198 + 12), 1, 1);
        		addSprite("door_gray_closed5", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(25+92*4, 198 + 12), 1, 1);

        		addSprite("door_blue1", "door_blue", "bitmap_paint", "door_blue", new Point(25, 198 + 12), 10, 1);
        		addSprite("door_blue2", "door_blue", "bitmap_paint", "door_blue", new Point(25+92, 198 + 12), 10, 1);
        		addSprite("door_blue3", "door_blue", "bitmap_paint", "door_blue", new Point(25+92*2, 198 + 12), 10, 1);
        		addSprite("door_blue4", "door_blue", "bitmap_paint", "door_blue", new Point(25+92*3, 198 + 12), 10, 1);
        		addSprite("door_blue5", "door_blue", "bitmap_paint", "door_blue", new Point(25+92*4, 198 + 12), 10, 1);

        		addSprite("avatar1", "security", "bitmap_paint", "security", new Point(37, 225), 10, 1);
        		addSprite("avatar2", "secretary", "bitmap_paint", "secretary", new Point(129, 225), 10, 1);
        		addSprite("avatar3", "manager", "bitmap_paint", "manager", new Point(221, 225), 10, 1);
        		addSprite("avatar4", "ceo", "bitmap_paint", "ceo", new Point(313, 225), 10, 1);
        		addSprite("avatar5", "janitor", "bitmap_paint", "janitor", new Point(405, 225), 10, 1);

        		// All five stair avatars share one point, and showLevel makes only the chosen one
        		// visible.
        		addSprite("avatar_step1", "security_step", "bitmap_paint", "security_step", new Point(42, 15 ), 10,1);
        		addSprite("avatar_step2", "secretary_step", "bitmap_paint", "secretary_step", new Point(42, 15), 10,1);
        		addSprite("avatar_step3", "manager_step", "bitmap_paint", "manager_step", new Point(42, 15), 10,1);
        		addSprite("avatar_step4", "ceo_step", "bitmap_paint", "ceo_step", new Point(42, 15), 10,1);
        		addSprite("avatar_step5", "janitor_step", "bitmap_paint", "janitor_step", new Point(42, 15), 10,1);

        		addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point((int)(435 * 1.0), (int)(5 * 1.0)), 10, 1);

				// This must be set before the showLevel(1) at the end of init, which passes it to
				// every text sprite.
				avatarSpacing = 15;
	            // No extra gap between star columns, squares 5 pixels below each step's top, and
	            // stars 6 pixels below step1.
	            layoutStairs(0, 5, 6);
                break;
	            }
			case 800:
	   		{scale = 0.72f;
			// The 800 layout uses 0.72 for both the bitmaps and the background, and steps overlap
			// by 10 pixels.
			loadSprites(scale);
            createBackground("back_cell", "bg", scale);

	        int xstep = getBitmap("step").getWidth();
	        xstep = xstep - 10;

	        int ystep = getBitmap("step").getHeight();
	        ystep = ystep / 2;

	        // Each step rises by ystep less a few pixels, with corrections of +4, +7, +11, +14 and
	        // +18 accumulated over steps 2 to 6, which makes the staircase a little flatter than
	        // exact half-steps.
	        addSprite("step1", "step", "bitmap_paint", "step", new Point(155, 135), 1, 1);
	        addSprite("step2", "step", "bitmap_paint", "step", new Point(xstep + 155, 135 - ystep + 4), 1, 1);
	        addSprite("step3", "step", "bitmap_paint", "step", new Point(xstep*2 + 155, 135 - ystep*2 + 7), 1, 1);
	        addSprite("step4", "step", "bitmap_paint", "step", new Point(xstep*3 + 155, 135 - ystep*3 + 11), 1, 1);
	        addSprite("step5", "step", "bitmap_paint", "step", new Point(xstep*4 + 155, 135 - ystep*4 + 14), 1, 1);
	        addSprite("step6", "step", "bitmap_paint", "step", new Point(xstep*5 + 155, 135 - ystep*5 + 18), 1, 1);

			addSprite("rush_line", "rush_line", "bitmap_paint", "rush_line", new Point(90, 183), 1, 1);
	        addSprite("level_button1", "level_button1", "bitmap_paint", "level_button1", new Point(165, 220), 1, 1);
	        addSprite("level_button2", "level_button2", "bitmap_paint", "level_button2", new Point(xstep + 155 + 10, 220), 1, 1);
	        addSprite("level_button3", "level_button3", "bitmap_paint", "level_button3", new Point(xstep*2 + 155 + 10, 220), 1, 1);
	        addSprite("level_button4", "level_button4", "bitmap_paint", "level_button4", new Point(xstep*3 + 155 + 10, 220), 1,1);
	        addSprite("level_button5", "level_button5", "bitmap_paint", "level_button5", new Point(xstep*4 + 155 + 10, 220), 1, 1);
	        addSprite("level_button6", "level_button6", "bitmap_paint", "level_button6", new Point(xstep*5 + 155 + 10, 220), 1, 1);

	        addSprite("level_button2_lock", "level_button2_lock", "bitmap_paint", "level_button2_lock", new Point(xstep + 155 + 10, 220), 1, 1);
	        addSprite("level_button3_lock", "level_button3_lock", "bitmap_paint", "level_button3_lock", new Point(xstep*2 + 155 + 10, 220), 1, 1);
	        addSprite("level_button4_lock", "level_button4_lock", "bitmap_paint", "level_button4_lock", new Point(xstep*3 + 155 + 10, 220), 1,1);
	        addSprite("level_button5_lock", "level_button5_lock", "bitmap_paint", "level_button5_lock", new Point(xstep*4 + 155 + 10, 220), 1, 1);
	        addSprite("level_button6_lock", "level_button6_lock", "bitmap_paint", "level_button6_lock", new Point(xstep*5 + 155 + 10, 220), 1, 1);

	        // Doors are 135 pixels apart, starting at x 80.
	        addSprite("door_gray1", "door_gray", "bitmap_paint", "door_gray", new Point(80, 310), 1, 1);
	        addSprite("door_gray2", "door_gray", "bitmap_paint", "door_gray", new Point(215, 310), 1, 1);
	        addSprite("door_gray3", "door_gray", "bitmap_paint", "door_gray", new Point(350, 310), 1, 1);
	        addSprite("door_gray4", "door_gray", "bitmap_paint", "door_gray", new Point(485, 310), 1, 1);
	        addSprite("door_gray5", "door_gray", "bitmap_paint", "door_gray", new Point(620, 310), 1, 1);

	        addSprite("door_gray_closed1", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(80, 310), 1, 1);
	        addSprite("door_gray_closed2", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(215, 310), 1, 1);
	        addSprite("door_gray_closed3", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(350, 310), 1, 1);
	        addSprite("door_gray_closed4", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(485, 310), 1, 1);
	        addSprite("door_gray_closed5", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(620, 310), 1, 1);

	        addSprite("door_blue1", "door_blue", "bitmap_paint", "door_blue", new Point(80, 310), 10, 1);
	        addSprite("door_blue2", "door_blue", "bitmap_paint", "door_blue", new Point(215, 310), 10, 1);
	        addSprite("door_blue3", "door_blue", "bitmap_paint", "door_blue", new Point(350, 310), 10, 1);
	        addSprite("door_blue4", "door_blue", "bitmap_paint", "door_blue", new Point(485, 310), 10, 1);
	        addSprite("door_blue5", "door_blue", "bitmap_paint", "door_blue", new Point(620, 310), 10, 1);

	        addSprite("avatar1", "security", "bitmap_paint", "security", new Point(98, 333), 10, 1);
	        addSprite("avatar2", "secretary", "bitmap_paint", "secretary", new Point(238, 333), 10, 1);
	        addSprite("avatar3", "manager", "bitmap_paint", "manager", new Point(378, 333), 10, 1);
	        addSprite("avatar4", "ceo", "bitmap_paint", "ceo", new Point(518, 333), 10, 1);
	        addSprite("avatar5", "janitor", "bitmap_paint", "janitor", new Point(658, 333), 10, 1);

	        addSprite("avatar_step1", "security_step", "bitmap_paint", "security_step", new Point(100, 15), 10,1);
	        addSprite("avatar_step2", "secretary_step", "bitmap_paint", "secretary_step", new Point(100, 15), 10,1);
	        addSprite("avatar_step3", "manager_step", "bitmap_paint", "manager_step", new Point(100, 15), 10,1);
	        addSprite("avatar_step4", "ceo_step", "bitmap_paint", "ceo_step", new Point(100, 15), 10,1);
	        addSprite("avatar_step5", "janitor_step", "bitmap_paint", "janitor_step", new Point(100, 15), 10,1);


	        addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point(740, 5), 10, 1);

			avatarSpacing = 20;
			// One extra pixel between star columns, squares 11 pixels below each step's top, and
			// stars 10 pixels below step1.
			layoutStairs(1, 11, 10);
            break;
	            }
	   		// Same scale and step arithmetic as the 800 layout, but steps start at 182, doors
	   		// start at 102 and sit 140 pixels apart, and the exit is at 794.
	   		default:
	   			{scale = 0.72f;
				loadSprites(scale);
	            createBackground("back_cell", "bg", scale);

		    	int xstep = getBitmap("step").getWidth();
	 	           			xstep = xstep - 10;
	   			
		    	int ystep = getBitmap("step").getHeight();
		    		ystep = ystep / 2;
	    			
	    		addSprite("step1", "step", "bitmap_paint", "step", new Point(182, 135), 1, 1);
	    		addSprite("step2", "step", "bitmap_paint", "step", new Point(xstep + 182, 135 - ystep + 4), 1, 1);
	    		addSprite("step3", "step", "bitmap_paint", "step", new Point(xstep*2 + 182, 135 - ystep*2 + 7), 1, 1);
	    		addSprite("step4", "step", "bitmap_paint", "step", new Point(xstep*3 + 182, 135 - ystep*3 + 11), 1, 1);
	    		addSprite("step5", "step", "bitmap_paint", "step", new Point(xstep*4 + 182, 135 - ystep*4 + 14), 1, 1);
	    		addSprite("step6", "step", "bitmap_paint", "step", new Point(xstep*5 + 182, 135 - ystep*5 + 18), 1, 1);

				addSprite("rush_line", "rush_line", "bitmap_paint", "rush_line", new Point(90, 183), 1, 1);

	    		addSprite("level_button1", "level_button1", "bitmap_paint", "level_button1", new Point(192, 220), 1, 1);
	    		addSprite("level_button2", "level_button2", "bitmap_paint", "level_button2", new Point(xstep + 182 + 10, 220), 1, 1);
	    		addSprite("level_button3", "level_button3", "bitmap_paint", "level_button3", new Point(xstep*2 + 182 + 10, 220), 1, 1);
	    		addSprite("level_button4", "level_button4", "bitmap_paint", "level_button4", new Point(xstep*3 + 182 + 10, 220), 1,1);
	    		addSprite("level_button5", "level_button5", "bitmap_paint", "level_button5", new Point(xstep*4 + 182 + 10, 220), 1, 1);
	    		addSprite("level_button6", "level_button6", "bitmap_paint", "level_button6", new Point(xstep*5 + 182 + 10, 220), 1, 1);

	    		addSprite("level_button2_lock", "level_button2_lock", "bitmap_paint", "level_button2_lock", new Point(xstep + 182 + 10, 220), 1, 1);
	    		addSprite("level_button3_lock", "level_button3_lock", "bitmap_paint", "level_button3_lock", new Point(xstep*2 + 182 + 10, 220), 1, 1);
	    		addSprite("level_button4_lock", "level_button4_lock", "bitmap_paint", "level_button4_lock", new Point(xstep*3 + 182 + 10, 220), 1,1);
	    		addSprite("level_button5_lock", "level_button5_lock", "bitmap_paint", "level_button5_lock", new Point(xstep*4 + 182 + 10, 220), 1, 1);
	    		addSprite("level_button6_lock", "level_button6_lock", "bitmap_paint", "level_button6_lock", new Point(xstep*5 + 182 + 10, 220), 1, 1);

	    		addSprite("door_gray1", "door_gray", "bitmap_paint", "door_gray", new Point(102, 310), 1, 1);
	    		addSprite("door_gray2", "door_gray", "bitmap_paint", "door_gray", new Point(242, 310), 1, 1);
	    		addSprite("door_gray3", "door_gray", "bitmap_paint", "door_gray", new Point(382, 310), 1, 1);
	    		addSprite("door_gray4", "door_gray", "bitmap_paint", "door_gray", new Point(522, 310), 1, 1);
	    		addSprite("door_gray5", "door_gray", "bitmap_paint", "door_gray", new Point(662, 310), 1, 1);

	    		addSprite("door_gray_closed1", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(102, 310), 1, 1);
	    		addSprite("door_gray_closed2", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(242, 310), 1, 1);
	    		addSprite("door_gray_closed3", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(382, 310), 1, 1);
	    		addSprite("door_gray_closed4", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(522, 310), 1, 1);
	    		addSprite("door_gray_closed5", "door_gray_closed", "bitmap_paint", "door_gray_closed", new Point(662, 310), 1, 1);

	    		addSprite("door_blue1", "door_blue", "bitmap_paint", "door_blue", new Point(102, 310), 10, 1);
	    		addSprite("door_blue2", "door_blue", "bitmap_paint", "door_blue", new Point(242, 310), 10, 1);
	    		addSprite("door_blue3", "door_blue", "bitmap_paint", "door_blue", new Point(382, 310), 10, 1);
	    		addSprite("door_blue4", "door_blue", "bitmap_paint", "door_blue", new Point(522, 310), 10, 1);
	    		addSprite("door_blue5", "door_blue", "bitmap_paint", "door_blue", new Point(662, 310), 10, 1);

	    		addSprite("avatar1", "security", "bitmap_paint", "security", new Point(120, 333), 10, 1);
	    		addSprite("avatar2", "secretary", "bitmap_paint", "secretary", new Point(260, 333), 10, 1);
	    		addSprite("avatar3", "manager", "bitmap_paint", "manager", new Point(400, 333), 10, 1);
	    		addSprite("avatar4", "ceo", "bitmap_paint", "ceo", new Point(540, 333), 10, 1);
	    		addSprite("avatar5", "janitor", "bitmap_paint", "janitor", new Point(680, 333), 10, 1);

	    		addSprite("avatar_step1", "security_step", "bitmap_paint", "security_step", new Point(127, 15), 10,1);
	    		addSprite("avatar_step2", "secretary_step", "bitmap_paint", "secretary_step", new Point(127, 15), 10,1);
	    		addSprite("avatar_step3", "manager_step", "bitmap_paint", "manager_step", new Point(127, 15), 10,1);
	    		addSprite("avatar_step4", "ceo_step", "bitmap_paint", "ceo_step", new Point(127, 15), 10,1);
	    		addSprite("avatar_step5", "janitor_step", "bitmap_paint", "janitor_step", new Point(127, 15), 10,1);

	    		addSprite("exit_button", "exit_button", "bitmap_paint", "exit_button", new Point(794, 5), 10, 1);

				avatarSpacing = 20;
				layoutStairs(1, 11, 10);
            	break;
	   			}
	   		}

		// The first view shows door 1, matching selectedDoor's starting value; this call also
		// creates the avatar text sprites.
		showLevel(1);
		ready=true;
	}

    /**
     * Nothing changes per tick; this class redraws only through showLevel, which init and refresh
     * call.
     */
    @Override
	public final void update()
    {
    }
 
    @Override
	public final void refresh()
    {
    	if (!GameState.licensed)
    		GameState.nextScreen = 2;

		// Sound is loaded and started only while Sound.player is null, so repeated refreshes don't
		// restart it.
		if (Sound.player == null)
		{
			Sound.load();
            Sound.start();
		}

        // The flag is cleared before the redraw, so a tap that arrives during showLevel raises it
        // again and is handled on the next refresh.
        if (doorPending)
        {
        	doorPending=false;
            showLevel(selectedDoor);			
        }

        // The back press is cleared here, so one press causes one screen change.
        if (GameState.backPressed)
    	{
    		GameState.backPressed = false;
    		GameState.nextScreen = 2;
    	}
   	}

    /**
     * Acts only on finger-up events; any other action, and any event before init sets ready,
     * returns false. The hit tests run while holding the sprites lock. Each check is a separate if
     * rather than else-if, so if two tappable sprites overlap at the point both take effect, and
     * among the doors the last match wins.
     */
    @Override
	public final boolean onTouch(MotionEvent e)
    {
    	if (!ready) return false;

		synchronized (sprites)
        {
			if (e.getAction() != MotionEvent.ACTION_UP)
				return false;

            	// getRawX and getRawY give screen coordinates rather than view-relative ones.
            	Point touchPos = new Point((int)e.getRawX(), (int)e.getRawY());	

    			if (isTapped("exit_button", touchPos))
    		    	GameState.nextScreen=2;

    			// A door tap only records the choice; the redraw waits for refresh.
    			if (isTapped("door_gray1", touchPos))
    			    	{
    			        selectedDoor = 1;
    			        doorPending = true;
    			    	}

    			    if (isTapped("door_gray2", touchPos))
    			    	{
    			        selectedDoor = 2;
    			        doorPending = true;
    			    	}

    			    if (isTapped("door_gray3", touchPos))
    			    	{
    			        selectedDoor = 3;
    			        doorPending = true;
    			    	}

    			     if (isTapped("door_gray4", touchPos))
    			    	{
    			        selectedDoor = 4; 
    			        doorPending = true;
    			    	} 

    			    if (isTapped("door_gray5", touchPos))
    			    	{
    			        selectedDoor = 5; 
    			        doorPending = true;
    			    	}

                  // Each of level buttons 1 to 5 stores the current selectedDoor as the character,
                  // its own level number and next screen 7, then saves the state.
                  if(isTapped("level_button1", touchPos))
                    	{
                        GameState.character= selectedDoor;
                        GameState.selectedLevel = 1;
                        GameState.nextScreen=7;
                    	GameState.saveState();
                    	}

                  if(isTapped("level_button2", touchPos))
                    	{
                        GameState.character= selectedDoor;
                        GameState.selectedLevel = 2;
                        GameState.nextScreen=7;
                        GameState.saveState();
                    	}

                  if(isTapped("level_button3", touchPos))
                    	{
                        GameState.character = selectedDoor;
                        GameState.selectedLevel = 3;
                        GameState.nextScreen=7;
                        GameState.saveState();
                    	}

                  if(isTapped("level_button4", touchPos))
                    	{
                        GameState.character = selectedDoor;
                        GameState.selectedLevel = 4;
                        GameState.nextScreen=7;
                        GameState.saveState();
                    	}

                  if(isTapped("level_button5", touchPos))
                    	{
                        GameState.character = selectedDoor;
                        GameState.selectedLevel = 5;
                        GameState.nextScreen=7;
                        GameState.saveState();
                    	}

                  // The bonus button does nothing unless the last showLevel found a star total of
                  // at least 15.
                  if(isTapped("level_button6", touchPos))
                    	{
                        if(bonusUnlocked)
                        	{
	                        GameState.character = selectedDoor;
	                        GameState.selectedLevel = 6;
	                        GameState.nextScreen=7;
	                        GameState.saveState();
                        	}
                    	}
        }

        // Outside the lock, the calling thread sleeps 50 ms after each handled finger-up. An
        // interrupt is printed and ignored, and the method still returns true.
        try
        {
          Thread.sleep(50);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

    	return true;
	}

}
