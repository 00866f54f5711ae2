/*
 * Checks the Play Games sign-in screen: assertShown reads both buttons' visibility, the status
 * text and the stored PLAYGAMES option together, and signInAndOut drives one screen through
 * sign-in, then opens a second screen to see that the stored flag signs it in at start and that
 * signing out clears it.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesServicesTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/**
	 * Button2 and button_signout are each visible in exactly one state, and the option is compared
	 * as the text "true" or "false" that String.valueOf gives.
	 */
	static void assertShown(PlayGamesServices a, boolean signedIn) {
		assertEquals(signedIn ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.button2).getVisibility());
		assertEquals(signedIn ? View.VISIBLE : View.INVISIBLE, a.findViewById(R.id.button_signout).getVisibility());
		assertEquals(a.getString(signedIn ? R.string.signed_in : R.string.play_games_text),
				((TextView) a.findViewById(R.id.textView3)).getText().toString());
		assertEquals(String.valueOf(signedIn), Options.getOptionValue(Options.PLAYGAMES));
	}

	@Test
	public void signInAndOut() {
		PlayGamesServices a = Robolectric.buildActivity(PlayGamesServices.class).setup().get();
		assertShown(a, false);
		a.findViewById(R.id.button2).performClick();
		assertShown(a, true);
		a.findViewById(R.id.button1).performClick();
		// button1 closes the screen and hands back SIGNED_IN or NOT_SIGNED_IN as the result code,
		// whichever matches the state at that moment.
		assertEquals(PlayGamesServices.SIGNED_IN, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		// The stored flag signs the next screen in on start; signing out clears it.
		a = Robolectric.buildActivity(PlayGamesServices.class).setup().get();
		assertShown(a, true);
		a.findViewById(R.id.button_signout).performClick();
		assertShown(a, false);
		a.findViewById(R.id.button1).performClick();
		assertEquals(PlayGamesServices.NOT_SIGNED_IN, shadowOf(a).getResultCode());
	}
}
