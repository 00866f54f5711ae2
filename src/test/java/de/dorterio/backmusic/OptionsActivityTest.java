/*
 * Opens OptionsActivity and checks that the radio buttons and check boxes show and store Options
 * values, that the analytics box drives the GoogleAnalytics opt-out, and that the last three
 * buttons open the picker, the path remover and the Play Games screen.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void optionsAreShownStoredAndButtonsOpenScreens() {
		Options.initizialize(Fixtures.context());
		Options.setOptionValue(Options.CONVERSION_MODE, Options.CONVERSION_MODE_SMALL);
		OptionsActivity a = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		// The stored SMALL mode shows as checked, and clicking the large option stores LARGE.
		assertTrue(((RadioButton) a.findViewById(R.id.radio_options_small_files)).isChecked());
		a.findViewById(R.id.radio_options_large_files).performClick();
		assertEquals(Options.CONVERSION_MODE_LARGE, Options.getOptionValue(Options.CONVERSION_MODE));

		String[] keys = { Options.ID_TAGS, Options.ANALYTICS, Options.ANIMATIONS };
		int[] boxes = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3 };
		GoogleAnalytics ga = GoogleAnalytics.getInstance(a);
		// Each click toggles its option: the first pass stores FALSE and sets the opt-out, the
		// second stores TRUE and clears it.
		for (int i = 0; i < 3; i++) {
			a.findViewById(boxes[i]).performClick();
			assertEquals(Options.FALSE, Options.getOptionValue(keys[i]));
		}
		assertTrue(ga.getAppOptOut());
		for (int i = 0; i < 3; i++) {
			a.findViewById(boxes[i]).performClick();
			assertEquals(Options.TRUE, Options.getOptionValue(keys[i]));
		}
		assertFalse(ga.getAppOptOut());

		// The screen buttons are taken as the last three children of the check boxes' parent, in
		// the order picker, remove path, Play Games.
		ViewGroup buttons = (ViewGroup) a.findViewById(R.id.checkBox3).getParent();
		Class<?>[] screens = { MusicPicker.class, RemovePath.class, PlayGamesServices.class };
		for (int i = 0; i < 3; i++) {
			buttons.getChildAt(buttons.getChildCount() - 3 + i).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
