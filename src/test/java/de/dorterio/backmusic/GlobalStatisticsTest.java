/*
 * Checks that GlobalStatistics plots saved games: average answer time in seconds on line_view and
 * wrong answers on line_view2, one point per game labelled with its date. An empty file listed in
 * stats.db between the two saves must be skipped.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.dacer.androidcharts.LineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import de.dorterio.data.CSVFile;
import de.dorterio.data.Statistic;
import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;

@RunWith(RobolectricTestRunner.class)
public class GlobalStatisticsTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/**
	 * A Statistic for name.mp3 answered right after ms milliseconds.
	 */
	private static Statistic right(String name, long ms) {
		Statistic s = new Statistic(new File(name + ".mp3"));
		s.setAnsweredRight(ms);
		return s;
	}

	/** Two saved games are two points (average seconds, wrong answers); an unreadable file is skipped. */
	@Test
	public void savedGamesArePlotted() throws Exception {
		StatisticSaver saver = new StatisticSaver(Fixtures.context());
		Statistic wrong = new Statistic(new File("b.mp3"));
		wrong.addWrongAnswer("x.wav", 1000);
		wrong.setAnsweredRight(7000);
		saver.saveStats(new Stats("day1", right("a", 3500), wrong));
		// An empty file entered in the stats index by hand stands for a game that cannot be read.
		File bad = new File(Fixtures.context().getDir("Stats", Context.MODE_PRIVATE), "bad");
		new FileOutputStream(bad).close();
		new CSVFile(new File(bad.getParent(), "stats.db")).add(new String[] { bad.getPath() });
		saver.saveStats(new Stats("day2", right("c", 9900)));

		GlobalStatistics a = Robolectric.buildActivity(GlobalStatistics.class).setup().get();
		assertEquals("General: 2", ((TextView) a.findViewById(R.id.generalText)).getText().toString());
		LineView times = (LineView) a.findViewById(R.id.line_view);
		LineView wrongs = (LineView) a.findViewById(R.id.line_view2);
		assertEquals(Arrays.asList("day1", "day2"), times.getBottomTextList());
		assertEquals(Arrays.asList("day1", "day2"), wrongs.getBottomTextList());
		// day1 averages (3500 + 7000) / 2 = 5250 ms, plotted as 5; day2 has 9900 ms, plotted as 9,
		// so the seconds are cut off rather than rounded.
		assertEquals(Arrays.asList(Arrays.asList(5, 9)), times.getDataList());
		assertEquals(Arrays.asList(Arrays.asList(1, 0)), wrongs.getDataList());
	}
}
