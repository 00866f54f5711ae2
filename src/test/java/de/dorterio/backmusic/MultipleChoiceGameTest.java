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

import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;

@RunWith(RobolectricTestRunner.class)
public class MultipleChoiceGameTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/** Round 1: a wrong answer first, so no point; round 2: right at once, one point. */
	@Test
	public void twoRoundsScoreAndHandOverSavedStats() throws Exception {
		Fixtures.fourMp3s(4);
		MultipleChoiceGame a = Robolectric.buildActivity(MultipleChoiceGame.class,
				new Intent(Fixtures.context(), MultipleChoiceGame.class).putExtra("game_numer", 2)).setup().get();
		int[] ids = { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
		Button next = (Button) a.findViewById(R.id.button5);
		for (int round = 0; round < 2; round++) {
			Button first = (Button) a.findViewById(ids[0]);
			assertTrue(Fixtures.await(() -> first.isEnabled(), 30));
			Button right = null, wrong = null;
			for (int id : ids) {
				Button b = (Button) a.findViewById(id);
				if (b.getText().toString().equals(a.choosables.getRightAnswer())) right = b;
				else wrong = b;
			}
			if (round == 0) {
				wrong.performClick();
				assertFalse(wrong.isEnabled());
				assertEquals(wrong.getText().toString(), a.statistic.getAnswerOrder()[0]);
				assertEquals(View.INVISIBLE, next.getVisibility());
			}
			right.performClick();
			assertEquals(View.VISIBLE, next.getVisibility());
			next.performClick();
		}
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(StatisticsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra(StatisticsActivity.EXTRA_POINTS, -1));
		assertEquals(StatisticsActivity.VALUE_GAME_MODE_M_CHOICE, i.getStringExtra(StatisticsActivity.EXTRA_GAME_MODE));
		Stats stats = (Stats) i.getSerializableExtra(StatisticsActivity.EXTRA_STATS);
		assertEquals(2, stats.getStatistics().length);
		assertEquals(2, stats.getStatistics()[0].getAnswerOrder().length);
		assertEquals(1, stats.getStatistics()[1].getAnswerOrder().length);
		assertEquals(stats.getDate(), new StatisticSaver(Fixtures.context()).getAllStats().get(0).getDate());
		assertTrue(a.isFinishing());
	}

	@Test
	public void fewerThanTwoWavsWaitForConversionAndCancelLeaves() throws Exception {
		Fixtures.fourMp3s(1);
		MultipleChoiceGame a = Robolectric.buildActivity(MultipleChoiceGame.class).setup().get();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WaitingForConversion.class.getName(), r.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
