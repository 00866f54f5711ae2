/*
 * Drives MultipleChoiceGame rounds by clicking answer buttons, then checks the score, the stats
 * handed to StatisticsActivity and the waiting behaviour when WAVs run out. rightAndWrong waits
 * until button1 is enabled before reading the answers, because the buttons are only usable once
 * the song plays.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.dorterio.converter.ConversionManager;
import de.dorterio.data.Options;
import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;

@RunWith(RobolectricTestRunner.class)
public class MultipleChoiceGameTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/**
	 * The "game_numer" extra sets how many rounds the game has.
	 */
	private static MultipleChoiceGame game(int rounds) {
		return Robolectric.buildActivity(MultipleChoiceGame.class,
				new Intent(Fixtures.context(), MultipleChoiceGame.class).putExtra("game_numer", rounds)).setup().get();
	}

	/** Waits until the round's song is heard; returns its right and one wrong button. */
	private static Button[] rightAndWrong(MultipleChoiceGame a) throws InterruptedException {
		assertTrue(Fixtures.await(() -> a.findViewById(R.id.button1).isEnabled(), 30));
		Button[] rw = new Button[2];
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 }) {
			Button b = (Button) a.findViewById(id);
			// Slot 0 gets the button whose text is the right answer; every other button overwrites
			// slot 1, so it ends up holding the last wrong one.
			rw[b.getText().toString().equals(a.choosables.getRightAnswer()) ? 0 : 1] = b;
		}
		return rw;
	}

	/** Round 1: a wrong answer first, so no point; round 2: right at once, one point. */
	@Test
	public void twoRoundsScoreAndHandOverSavedStats() throws Exception {
		Fixtures.fourMp3s(4);
		MultipleChoiceGame a = game(2);
		Button next = (Button) a.findViewById(R.id.button5);
		for (int round = 0; round < 2; round++) {
			Button[] rw = rightAndWrong(a);
			if (round == 0) {
				// A wrong click disables that button, is recorded first in the answer order, and
				// leaves the next button hidden.
				rw[1].performClick();
				assertFalse(rw[1].isEnabled());
				assertEquals(rw[1].getText().toString(), a.statistic.getAnswerOrder()[0]);
				assertEquals(View.INVISIBLE, next.getVisibility());
			}
			rw[0].performClick();
			assertEquals(View.VISIBLE, next.getVisibility());
			next.performClick();
		}
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(StatisticsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra(StatisticsActivity.EXTRA_POINTS, -1));
		assertEquals(StatisticsActivity.VALUE_GAME_MODE_M_CHOICE, i.getStringExtra(StatisticsActivity.EXTRA_GAME_MODE));
		Stats stats = (Stats) i.getSerializableExtra(StatisticsActivity.EXTRA_STATS);
		// Round one recorded the wrong and the right answer, round two only the right one; the
		// saved stats share the handed-over date.
		assertEquals(2, stats.getStatistics().length);
		assertEquals(2, stats.getStatistics()[0].getAnswerOrder().length);
		assertEquals(1, stats.getStatistics()[1].getAnswerOrder().length);
		assertEquals(stats.getDate(), new StatisticSaver(Fixtures.context()).getAllStats().get(0).getDate());
		assertTrue(a.isFinishing());
	}

	/** Conversions are queued but never start; the WAV the game waits for is written here. */
	@Test
	public void noWavLeftWaitsForAConversionAndCountsTheWait() throws Exception {
		Fixtures.fourMp3s(2);
		// Marking a conversion as running keeps new conversions queued, so no WAV appears on its
		// own.
		Fixtures.set(ConversionManager.class, "converting", true);
		MultipleChoiceGame a = game(3);
		for (int round = 0; round < 2; round++) {
			rightAndWrong(a)[0].performClick();
			a.findViewById(R.id.button5).performClick();
		}
		// The third round finds no unplayed WAV, so the spinner shows, next stays hidden and the
		// waiting counter rises to "1".
		View spinner = a.findViewById(R.id.spinningbar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button5).getVisibility());
		assertEquals("1", Options.getOptionValue(Options.NUMBER_WAITING));
		// Writing song2's WAV ends the wait: the round starts, the spinner hides and three
		// statistics exist.
		Fixtures.wav("song2", 200 * 1024);
		rightAndWrong(a);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertEquals(3, a.game.statistics.size());
	}

	@Test
	public void fewerThanTwoWavsWaitForConversionAndCancelLeaves() throws Exception {
		Fixtures.fourMp3s(1);
		// With one WAV the game cannot start, so it asks WaitingForConversion for a result, and a
		// cancel closes the game.
		MultipleChoiceGame a = Robolectric.buildActivity(MultipleChoiceGame.class).setup().get();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WaitingForConversion.class.getName(), r.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
