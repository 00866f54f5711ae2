/*
 * Starts MainActivity under Robolectric and reads the intents it launches, in order. The first
 * test checks that the first start opens the picker, opens the Play Games settings only once, and
 * applies the analytics choice. The second checks that with enough music the four buttons open
 * their screens and that menu music stops on pause.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;

import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import de.dorterio.data.MP3db;
import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/**
	 * The first start asks for the Play Games settings once, too few MP3s send the user to the
	 * picker's first start, and the stored opt-out is applied.
	 */
	@Test
	public void firstStartOpensSettingsAndPickerAndAppliesOptOut() throws Exception {
		MP3db.initialize(Fixtures.context());
		// Three MP3s are below what the menu needs, so the picker must open.
		MP3db.addnewPath(Fixtures.mp3Folder("music", "song", 3));
		Options.initizialize(Fixtures.context());
		Options.setOptionValue(Options.ANALYTICS, "false");
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The picker intent is queued before the settings intent, and getNextStartedActivity reads
		// them in that order.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MusicPicker.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("first_start", false));
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayGamesServices.class.getName(), settings.getComponent().getClassName());
		assertTrue(GoogleAnalytics.getInstance(a).getAppOptOut());
		// Returning NOT_SIGNED_IN from the settings screen lets the second start skip it.
		shadowOf(a).receiveResult(settings, PlayGamesServices.NOT_SIGNED_IN, null);

		// On the second start only the picker is launched, and switching analytics back on clears
		// the opt-out.
		Options.setOptionValue(Options.ANALYTICS, "true");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(MusicPicker.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(GoogleAnalytics.getInstance(a).getAppOptOut());
	}

	/** With enough music each button opens its screen, and menu music plays until the menu is left. */
	@Test
	public void menuOpensScreensAndPlaysMusic() throws Exception {
		Fixtures.fourMp3s(2);
		Options.initizialize(Fixtures.context());
		// With FIRST_START false, neither the picker nor the settings screen is launched.
		Options.setOptionValue(Options.FIRST_START, "false");
		RulesTest.listen();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Activity a = c.get();
		// Waits up to 20 s until RulesTest.played holds a track, proof that menu music started.
		assertTrue(Fixtures.await(() -> !RulesTest.played.isEmpty(), 20));

		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
		Class<?>[] screens = { MultipleChoiceGame.class, QuizGame.class, OptionsActivity.class,
				TestActivity.class };
		assertNull(shadowOf(a).getNextStartedActivity());
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		c.pause();
		// After pause the track must report STATE_UNINITIALIZED, the state an AudioTrack has once
		// released.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, RulesTest.played.keySet().iterator().next().getState());
	}
}
