package de.dorterio.backmusic;

import android.content.Context;

import de.dorterio.data.MusicManager;

import java.io.FileNotFoundException;

/**
 * Plays the menu music: one random converted WAV forward while a menu shows. Static, so every
 * screen stops the same player.
 */
public final class MenuPlayer {
	private static Player player;

	/**
	 * Starts a random WAV unless one is already playing; with no WAV converted yet it stays
	 * silent.
	 */
	public static void start(Context context) {
		if (player != null) return;
		MusicManager mManage = new MusicManager(context);
		if (mManage.getNumberofWAVs() > 0) {
			try {
				player = new Player(mManage.getWav());
				player.playforward(Integer.MAX_VALUE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops and closes the playing player, if any, so the next start picks a new WAV.
	 */
	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
