/*
 * Plays a two-round quiz over four tagged fixture MP3s and follows the answers through the
 * activity's statistic into the intent that opens the results screen. Round one checks that an
 * empty guess is not recorded, that a wrong guess is recorded and clears the field, and that a
 * right guess with other case and spacing is accepted. Round two shows the give-up button only
 * once the game's timer has passed its timeout, which the test forces by moving the timer 15 s
 * ahead.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import de.dorterio.data.Stats;

@RunWith(RobolectricTestRunner.class)
public class QuizGameTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/** Round 1 is guessed, round 2 given up after the timeout. */
	@Test
	public void guessesAreCheckedAndGivingUpWaitsForTheTimeout() throws Exception {
		// Each title ends with the character at index 4 of its file name, so that character of the
		// right answer can later rebuild the matching title.
		for (File mp3 : Fixtures.fourMp3s(4))
			Fixtures.tags(mp3, "Band", "Title " + mp3.getName().charAt(4));
		QuizGame a = Robolectric.buildActivity(QuizGame.class,
				new Intent(Fixtures.context(), QuizGame.class).putExtra("game_numer", 2)).setup().get();
		AutoCompleteTextView text = (AutoCompleteTextView) a.findViewById(R.id.auto_text);
		Button check = (Button) a.findViewById(R.id.button1);
		Button giveUp = (Button) a.findViewById(R.id.button_giveup);
		Button next = (Button) a.findViewById(R.id.button_next);
		assertEquals(4, text.getAdapter().getCount());
		// Suggestions come out upper-cased, and only the first 12 characters are compared because
		// the rest differs per song.
		assertEquals("BAND - TITLE", text.getAdapter().getItem(0).toString().substring(0, 12));

		// Check stays disabled until the round is ready, so the test polls until it is enabled.
		assertTrue(Fixtures.await(check::isEnabled, 30));
		check.performClick();
		assertEquals(0, a.statistic.getAnswerOrder().length);
		text.setText("x");
		a.findViewById(R.id.button_clear).performClick();
		assertEquals("", text.getText().toString());
		text.setText("wrong");
		check.performClick();
		assertEquals("", text.getText().toString());
		assertEquals("wrong", a.statistic.getAnswerOrder()[0]);
		// A leading space and lower case still match the right answer.
		text.setText(" band - title " + a.statistic.getRightAnswer().charAt(4));
		check.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_right).getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();

		assertTrue(Fixtures.await(check::isEnabled, 30));
		assertEquals(View.INVISIBLE, giveUp.getVisibility());
		// Moves the game timer 15000 ms ahead instead of waiting; the give-up button then becomes
		// visible.
		a.game.timer.increaseTime(15000);
		assertTrue(Fixtures.await(() -> giveUp.getVisibility() == View.VISIBLE, 10));
		giveUp.performClick();
		assertEquals(1, a.statistic.getAnswerOrder().length);
		// Giving up records the elapsed time, at least the 15000 ms added, and fills the field
		// with the right answer.
		assertTrue(a.statistic.getRightAnswerTime() >= 15000);
		assertEquals("BAND - TITLE " + a.statistic.getRightAnswer().charAt(4), text.getText().toString());
		next.performClick();

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(StatisticsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(StatisticsActivity.VALUE_GAME_MODE_QUIZ, i.getStringExtra(StatisticsActivity.EXTRA_GAME_MODE));
		// One point, since only round one was guessed; the stats still hold both rounds, the
		// second marked as given up.
		assertEquals(1, i.getIntExtra(StatisticsActivity.EXTRA_POINTS, -1));
		Stats stats = (Stats) i.getSerializableExtra(StatisticsActivity.EXTRA_STATS);
		assertEquals(2, stats.getStatistics().length);
		assertEquals(1, stats.getNumberofGiveUps());
		assertTrue(stats.getStatistics()[1].gaveUp());
	}
}
