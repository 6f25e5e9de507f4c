/*
 * Plays short effects through a lazily built SoundPool and runs three looping music tracks, each
 * created on demand and kept until stopMusic frees it. Every public method is synchronized on the
 * class, so callers on different threads do not interleave. A failed track creation sets noMusic,
 * which blocks further attempts until release resets it.
 */
package com.zaldaren.engine.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

import java.util.HashMap;

public final class Sound
{
    public static boolean enabled = true;

    // music: main menu, zoomed-out board, level
    public static MediaPlayer player = null;
    public static MediaPlayer menuMusic = null;
    public static MediaPlayer gameMusic = null;

    private static final String[] EFFECTS = { "jump", "card_move", "win", "coin" };
    private static SoundPool pool = null;
    private static HashMap<String, Integer> effects = new HashMap<String, Integer>();
    // set when a track could not be made, so the scenes' per-frame retries stay cheap until release()
    private static boolean noMusic = false;

    public static synchronized void init()
    {
        Context context = OfficeRush.getAppContext();
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for (String name : EFFECTS)
        {
            // Effects are found by raw resource name; a name with no resource gets no entry, and
            // play then ignores it.
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (id != 0)
                effects.put(name, pool.load(context, id, 1));
        }
    }

    public static synchronized void play(String name)
    {
        if (!enabled)
            return;
        // The first play after release rebuilds the pool, so callers need no explicit init.
        if (pool == null)
            init();
        Integer id = effects.get(name);
        if (id != null)
            pool.play(id, 1, 1, 0, 0, 1);
    }

    private static MediaPlayer music(int id)
    {
        MediaPlayer music = MediaPlayer.create(OfficeRush.getAppContext(), id);
        // MediaPlayer.create returns null when the track cannot be prepared.
        if (music == null)
        {
            noMusic = true;
            return null;
        }
        music.setLooping(true);
        music.start();
        return music;
    }

    private static void free(MediaPlayer music)
    {
        if (music != null)
        {
            music.stop();
            music.release();
        }
    }

    public static synchronized void load()
    {
        // Repeated calls do nothing while the track exists, so calling this each frame starts it
        // once.
        if (enabled && player == null && !noMusic)
            player = music(R.raw.menu_music);
    }

    public static synchronized void start()
    {
        load();
    }

    public static synchronized void playMenuMusic()
    {
        if (enabled && menuMusic == null && !noMusic)
            menuMusic = music(R.raw.zoom_music);
    }

    public static synchronized void playGameMusic()
    {
        if (enabled && gameMusic == null && !noMusic)
            gameMusic = music(R.raw.game_music);
    }

    public static synchronized void stopMusic()
    {
        free(player);
        free(menuMusic);
        free(gameMusic);
        // Nulling the fields lets the next load or play method create a fresh player.
        player = null;
        menuMusic = null;
        gameMusic = null;
    }

    public static synchronized void stop()
    {
        stopMusic();
        // Effects are only paused here; the pool and its loaded effects stay for later plays.
        if (pool != null)
            pool.autoPause();
    }

    public static synchronized void release()
    {
        stopMusic();
        if (pool != null)
            pool.release();
        pool = null;
        effects.clear();
        noMusic = false;
    }
}
