/*
 * Keeps the game's shared static state: the pending-scene handshake read by Director, input and
 * level flags, settings, and per-room star and score records. Scene changes go through keepScreen,
 * which remembers the wanted id and requests the loading screen first; switchScene later re-issues
 * the remembered id. Records live in ten six-slot arrays, five of stars and five of scores,
 * reached by room number through roomStars and roomScores. saveState writes the settings and all
 * records to private preferences.
 */
package com.zaldaren.engine.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import com.zaldaren.officeRush.OfficeRush;

import java.util.regex.Pattern;

public final class GameState
{
    // scene switching: the Director builds the scene with this id (0 = nothing pending)
    public static volatile int nextScreen = 0;
    /**
     * Id kept for switchScene while the loading screen runs; written only by keepScreen.
     */
    private static volatile int pendingScreen = 0;
    public static int currentLevel = 0;
    public static int sceneTicks = 0;

    public static boolean backPressed = false;
    public static boolean keyAPressed = false;
    public static boolean licensed = false;

    // settings
    public static boolean soundOn = true;
    public static boolean tiltControl = false;
    public static boolean highQuality = false;
    public static boolean multiTouchSupported = false;

    // selection
    public static int selectedLevel = -1;
    public static int character = -1;

    // records, rooms 1..5: stars and money per stage
    public static int[] securityProgress = new int[6];
    public static int[] secretaryProgress = new int[6];
    public static int[] managerProgress = new int[6];
    public static int[] ceoProgress = new int[6];
    public static int[] janitorProgress = new int[6];
    public static int[] securityScores = new int[6];
    public static int[] secretaryScores = new int[6];
    public static int[] managerScores = new int[6];
    public static int[] ceoScores = new int[6];
    public static int[] janitorScores = new int[6];
    public static final int[] DEFAULT_STAGE_TABLE = new int[6];
    public static final int REVENUE_KEY_1 = 1;
    public static final int REVENUE_KEY_2 = 2;
    public static final int REVENUE_KEY_3 = 3;
    public static final int REVENUE_KEY_4 = 4;
    public static final int REVENUE_KEY_5 = 5;
    public static int gamesPlayed = 0;

    // flags of the running level
    public static boolean zoomedOut = false;
    public static boolean inputEnabled = true;
    public static boolean controlsVisible = true;
    public static boolean levelRunning = false;
    public static boolean gameOver = false;
    public static boolean levelFinished = false;
    public static boolean showAvatar = false;
    public static boolean jumpRequested = false;
    public static boolean active = true;
    public static boolean moving = true;
    public static volatile boolean paused = false;
    public static int tilt = 0;
    public static int markerX = 0;
    public static int markerY = 0;
    public static boolean creditsFinished = false;

    // platform
    public static int accelX = 0;
    public static int accelY = 0;
    public static int accelZ = 0;
    public static int touchX = 0;
    public static int touchY = 0;
    public static SurfaceHolder surfaceHolder = null;
    public static Vibrator vibrator = null;
    public static int createCount = 0;
    public static int destroyCount = 0;
    public static int pauseCount = 0;
    public static int resumeCount = 0;
    public static int stopCount = 0;

    private static int lastId = 0;

    /**
     * Synchronized so concurrent callers get distinct ids; the first call returns 1.
     */
    public static synchronized int nextId()
    {
        return ++lastId;
    }

    // the loading screen (1) goes first; switchScene() then asks for the kept id
    private static void keepScreen()
    {
        // Read once into a local, since the render thread may clear nextScreen between the test
        // and the use.
        int id = nextScreen;
        // when the render thread has already taken the id, it is the Director's mode
        pendingScreen = (id != 0) ? id : Director.mode;
        nextScreen = 1;
    }

    public static void advance()
    {
        keepScreen();
    }

    public static void prepareScreen()
    {
        keepScreen();
    }

    public static void onLevelRestart()
    {
        keepScreen();
    }

    public static void switchScene()
    {
        nextScreen = pendingScreen;
    }

    public static void onLevelChanged()
    {
        gamesPlayed++;
    }

    public static void loadRecords(String data, int[] target, String sep)
    {
        // Pattern.quote makes the separator literal, so "|" splits on the bar and is not read as a
        // regex alternation. For example, "0|3||2" fills slots 0, 1 and 3 and skips the empty
        // item. Slots beyond the items stay unchanged, and a non-numeric item makes parseInt throw
        // NumberFormatException.
        String[] items = data.split(Pattern.quote(sep));
        for (int i = 0; i < items.length && i < target.length; i++)
        {
            if (items[i].length() > 0)
                target[i] = Integer.parseInt(items[i].trim());
        }
    }

    public static int getScore(int[] scores)
    {
        int sum = 0;
        for (int i = 0; i < scores.length; i++)
            sum += scores[i];
        return sum;
    }

    // the records of rooms 1..5: security, secretary, manager, ceo, janitor
    public static int[][] roomStars()
    {
        // Returns the live arrays, so writing through an entry changes the stored records; index 0
        // is room 1.
        return new int[][] { securityProgress, secretaryProgress, managerProgress, ceoProgress, janitorProgress };
    }

    public static int[][] roomScores()
    {
        return new int[][] { securityScores, secretaryScores, managerScores, ceoScores, janitorScores };
    }

    public static int getInt(int room)
    {
        // Room runs 1..5; for example, room 2 sums secretaryScores. Room 0 or 6 throws
        // ArrayIndexOutOfBoundsException.
        return getScore(roomScores()[room - 1]);
    }

    private static String join(int[] values)
    {
        // Joins with '|' so that loadRecords(text, array, "|") reads the text back; for example,
        // {0,3,2,0,0,0} becomes "0|3|2|0|0|0".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                text.append('|');
            text.append(values[i]);
        }
        return text.toString();
    }

    public static void saveState()
    {
        int[][] stars = roomStars();
        int[][] scores = roomScores();

        SharedPreferences.Editor editor = OfficeRush.getInstance().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("isSoundEnabled", soundOn);
        editor.putBoolean("isAccelEnabled", tiltControl);
        editor.putInt("selectedLevel", selectedLevel);
        // Keys avStars1..avStars5 and av$1..av$5 hold the joined arrays of rooms 1 to 5.
        for (int room = 1; room <= 5; room++)
        {
            editor.putString("avStars" + room, join(stars[room - 1]));
            editor.putString("av$" + room, join(scores[room - 1]));
        }
        // commit writes synchronously on the calling thread, so the records are stored before this
        // returns.
        editor.commit();
    }

    public static void saveSettings()
    {
        // Settings and records are written together, so saving settings also stores every record.
        saveState();
    }
}
