package de.dorterio.backmusic;

import android.content.Context;

public final class MenuPlayer {
	public static void start(Context context) {
	}

	public static void stop() {
	}
}
