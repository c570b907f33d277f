/*
 * Plays named sound effects through one SoundPool that is built lazily, on the first resume() with
 * an activity present or the first allowed playSfx(); pause() and resume() share a flag that
 * silences playSfx, and they pause or resume the pool's streams.
 */
package managers;

import android.media.SoundPool;

import engine.SSActivity;

import gui.Settings;

import java.util.HashMap;

/**
 * Plays the sound effects in res/raw, by name. They are loaded when the game first resumes; sound
 * is paused and resumed with the game.
 */
public class SoundManager {

	private static final String[] SOUNDS = { "applause", "build", "cashregister", "fairy" };

	private static SoundPool pool;
	private static final HashMap<String, Integer> sounds = new HashMap<String, Integer>();
	private static boolean paused = false;

	private static void load() {
		pool = new SoundPool.Builder().setMaxStreams(4).build();
		for (String name : SOUNDS) {
			// A name with no raw resource gets id 0 and is skipped, so playSfx later finds no
			// entry for it and plays nothing.
			int resId = SSActivity.instance.getResources().getIdentifier(name, "raw", SSActivity.instance.getPackageName());
			if (resId != 0)
				sounds.put(name, pool.load(SSActivity.instance, resId, 1));
		}
	}

	public static synchronized void playSfx(String name) {
		if (paused || SSActivity.instance == null || !Settings.isSoundEnabled())
			return;
		if (pool == null)
			load();
		Integer soundId = sounds.get(name);
		if (soundId != null)
			pool.play(soundId, 1, 1, 1, 0, 1);
	}

	public static synchronized void pause() {
		paused = true;
		if (pool != null)
			pool.autoPause();
	}

	public static synchronized void resume() {
		paused = false;
		if (pool != null)
			pool.autoResume();
		else if (SSActivity.instance != null)
			load();
	}
}
