/*
 * Plays sound effects through SoundManager, each by passing one fixed sound name.
 */
package game;

import managers.SoundManager;

/**
 * The game's sound effects.
 */
public class Sfx {

	public static void applause() {
		SoundManager.playSfx("applause");
	}

	public static void cashRegister() {
		SoundManager.playSfx("cashregister");
	}

	public static void fairy() {
		SoundManager.playSfx("fairy");
	}
}
