/*
 * Opens the results screen with hand-built Stats and checks its texts, graphs, stored achievements
 * and counters, the Play Games calls, and where the back and play buttons lead. stats builds one
 * Statistic per round, and open passes mode, stats and points in the intent. setUp clears the
 * unlocked and submitted lists on Games, so each test sees only its own calls, and reloads the
 * options.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dacer.androidcharts.LineView;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dorterio.data.Options;
import de.dorterio.data.Statistic;
import de.dorterio.data.Stats;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

	@Before
	public void setUp() {
		Fixtures.reset();
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.submitted.clear();
		Options.initizialize(Fixtures.context());
	}

	/** Round i takes times[i] ms with wrongs[i] wrong guesses first; a negative time gives up. */
	static Stats stats(long[] times, int[] wrongs) {
		List<Statistic> list = new ArrayList<>();
		for (int i = 0; i < times.length; i++) {
			// Round 0 gets a long name so that label cutting shows; the other rounds are songN.wav
			// and appear as songN.
			Statistic s = new Statistic(new File(i == 0 ? "a_very_long_song_name.wav" : "song" + i + ".wav"));
			for (int w = 0; w < wrongs[i]; w++)
				s.addWrongAnswer("wrong" + w, 500);
			if (times[i] < 0)
				s.setGiveUp(true);
			else
				s.setAnsweredRight(times[i]);
			list.add(s);
		}
		// The second argument becomes the Stats date.
		return new Stats(list, "date");
	}

	static StatisticsActivity open(String mode, Stats s, int points) {
		Intent i = new Intent(Fixtures.context(), StatisticsActivity.class)
				.putExtra(StatisticsActivity.EXTRA_GAME_MODE, mode)
				.putExtra(StatisticsActivity.EXTRA_STATS, s)
				.putExtra(StatisticsActivity.EXTRA_POINTS, points);
		return Robolectric.buildActivity(StatisticsActivity.class, i).setup().get();
	}

	static String text(StatisticsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<Float> bars(StatisticsActivity a) {
		List<Float> values = new ArrayList<>();
		for (Bar b : ((BarGraph) a.findViewById(R.id.barGraph)).getBars())
			values.add(b.getValue());
		return values;
	}

	static boolean achieved(int id) {
		// Looks for the achievement's string anywhere in the text of the stored achievements.
		return Arrays.deepToString(Options.getAchievements()).contains(Fixtures.context().getString(id));
	}

	@Test
	public void multipleChoiceResults() throws Exception {
		Fixtures.fourMp3s(0);
		StatisticsActivity a = open(StatisticsActivity.VALUE_GAME_MODE_M_CHOICE,
				stats(new long[] { 2500, 3999, 1200 }, new int[] { 0, 1, 2 }), 9);

		assertEquals("Points: 9", text(a, R.id.stats_punkte));
		// Times are cut to whole seconds: 2500, 3999 and 1200 ms become 2, 3 and 1, whose average
		// is 2.0, and the same values feed the times graph.
		assertEquals("\n\nAverage guess time: 2.0s", text(a, R.id.averageGuessTimeText));
		LineView times = a.findViewById(R.id.answerTimesGraph);
		assertEquals("[[2, 3, 1]]", times.getDataList().toString());
		// a_very_long_song_name is cut to its first 16 characters plus "...".
		assertEquals("[a_very_long_song..., song1, song2]", times.getBottomTextList().toString());
		LineView fails = a.findViewById(R.id.wrongGuessesGraph);
		assertEquals("[[0, 1, 2]]", fails.getDataList().toString());
		assertEquals(times.getBottomTextList(), fails.getBottomTextList());
		// Bars count the rounds right at the first guess and the rounds with wrong guesses, 1 and
		// 2 here; multiple choice gets no give-up bar, unlike quiz.
		assertEquals(Arrays.asList(1f, 2f), bars(a));
		assertTrue(achieved(R.string.achievement_played_a_multiple_choice_game));
		assertEquals("1", Options.getStatisticValue(StatisticsActivity.STATISTIC_NUM_M_CHOICE));

		// The first back press offers the quiz, the second goes up to the menu.
		a.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		// Clearing the shadow's record lets the null check below prove that no second dialog
		// opened.
		ShadowAlertDialog.reset();
		a.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The dismissed dialog's negative button still starts the quiz; the idle runs the posted
		// work first.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QuizGame.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		StatisticsActivity again = open(StatisticsActivity.VALUE_GAME_MODE_M_CHOICE,
				stats(new long[] { 1000, 1000, 1000 }, new int[] { 0, 0, 0 }), 9);
		again.findViewById(R.id.button1).performClick();
		Intent play = shadowOf(again).getNextStartedActivity();
		assertEquals(MultipleChoiceGame.class.getName(), play.getComponent().getClassName());
		// Play again restarts multiple choice with as many rounds as the stats held, and closes
		// this screen.
		assertEquals(3, play.getIntExtra("game_numer", 0));
		assertTrue(again.isFinishing());
	}

	@Test
	public void quizResultsReachPlayGames() {
		// With Play Games on and 48 quiz games stored, the first quiz unlocks only the
		// played-a-quiz achievement and the second reaches the 50-games one.
		Options.setOptionValue(Options.PLAYGAMES, "true");
		Options.setStatisticValue(StatisticsActivity.STATISTIC_NUM_QG, 48);
		long[] slow = new long[9];
		Arrays.fill(slow, 4000);
		// Nine rounds of 4 s earn neither the quick-answers achievement nor a leaderboard score.
		StatisticsActivity a = open(StatisticsActivity.VALUE_GAME_MODE_QUIZ, stats(slow, new int[9]), 0);
		assertEquals("Time: 4.0", text(a, R.id.stats_punkte));
		assertFalse(achieved(R.string.achievement_played_50_quiz_games));
		assertFalse(achieved(R.string.achievement_quick_answers__quiz_game));
		assertEquals(Arrays.asList(Fixtures.context().getString(R.string.achievement_played_a_quiz_game)),
				Games.Achievements.unlocked);
		assertTrue(Games.Leaderboards.submitted.isEmpty());

		Games.Achievements.unlocked.clear();
		// Ten rounds: nine right, one of them at 3500 ms after a wrong guess, and one give-up.
		long[] quick = { 3000, 3500, -1, 3000, 3000, 3000, 3000, 3000, 3000, 3000 };
		a = open(StatisticsActivity.VALUE_GAME_MODE_QUIZ, stats(quick, new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }), 0);
		// 3500 is cut to 3 and the give-up counts as 0, so 9 × 3 over 10 rounds gives 2.7, which
		// goes to the leaderboard as 2700.
		assertEquals("Time: 2.7", text(a, R.id.stats_punkte));
		// 8 rounds right at the first guess, 1 right after a wrong guess and 1 give-up.
		assertEquals(Arrays.asList(8f, 1f, 1f), bars(a));
		assertTrue(achieved(R.string.achievement_played_50_quiz_games));
		assertTrue(achieved(R.string.achievement_quick_answers__quiz_game));
		assertEquals(3, Games.Achievements.unlocked.size());
		assertEquals(1, Games.Leaderboards.submitted.size());
		assertEquals(2700, Games.Leaderboards.submitted.get(0).score);
		assertEquals(Fixtures.context().getString(R.string.leaderboard_guess_time__quiz_game),
				Games.Leaderboards.submitted.get(0).leaderboardId);
	}

	@Test
	public void closesWithoutStats() {
		// Without EXTRA_STATS the screen finishes at once.
		Intent i = new Intent(Fixtures.context(), StatisticsActivity.class)
				.putExtra(StatisticsActivity.EXTRA_GAME_MODE, StatisticsActivity.VALUE_GAME_MODE_QUIZ);
		StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class, i).setup().get();
		assertTrue(a.isFinishing());
	}
}
