/*
 * Reads every game saved by StatisticSaver once, when the activity is created, and turns it into
 * three parallel lists that feed two LineView charts sharing the same date labels. A text line
 * shows how many games there are. Analytics tracking runs between onStart and onStop.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dacer.androidcharts.LineView;
import com.google.analytics.tracking.android.EasyTracker;

import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;

import java.util.ArrayList;

/**
 * Shows all games saved by StatisticSaver, one point per game labelled with its date: the average
 * guess time and the number of wrong answers.
 */
public class GlobalStatistics extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_statistics);

		// Read only here, so a game saved while this screen stays open appears only after the
		// activity is created again.
		ArrayList<Stats> allStats = new StatisticSaver(getApplicationContext()).getAllStats();

		TextView generalText = (TextView) findViewById(R.id.generalText);
		generalText.setText(getResources().getString(R.string.general) + ": " + allStats.size());

		// All three lists are filled in one loop, so index i in each belongs to the same game;
		// that is why both charts can use dates as their labels.
		ArrayList<String> dates = new ArrayList<String>();
		ArrayList<Integer> guessTimes = new ArrayList<Integer>();
		ArrayList<Integer> wrongAnswers = new ArrayList<Integer>();
		for (Stats stats : allStats) {
			dates.add(stats.getDate());
			// Whole seconds, truncated, as StatisticsActivity plots times.
			guessTimes.add((int) stats.getAverageAnswerTime());
			wrongAnswers.add(stats.getNumberofWrongAnswers());
		}

		// The last argument is handed to setPopUpTextAppend: values in the first chart read as
		// seconds and values in the second as a count.
		setupLineView((LineView) findViewById(R.id.line_view), dates, guessTimes, "s");
		setupLineView((LineView) findViewById(R.id.line_view2), dates, wrongAnswers, "x");

	}

	private void setupLineView(LineView lineView, ArrayList<String> dates, ArrayList<Integer> dataList, String popUpTextAppend) {

		lineView.setDrawDotLine(false);
		lineView.setPopUpTextAppend(popUpTextAppend);
		lineView.setBottomTextList(dates);
		lineView.setShowPopup(1);

		// setDataList takes a list of series, so wrapping the one list gives a chart with a single
		// line.
		ArrayList<ArrayList<Integer>> data = new ArrayList<ArrayList<Integer>>();
		data.add(dataList);
		lineView.setDataList(data);

	}

	@Override
	public void onStart() {

		super.onStart();

		// Paired with activityStop in onStop, so tracking covers only the time the screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {

		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);

	}
}
