/*
 * Builds a multiple-choice round loop on top of GameRounds. When a WAV is ready, GameRounds runs
 * startRound, which fills four buttons from a fresh Choosables, records a new Statistic and starts
 * reverse playback with the buttons disabled. The audible callback enables them, and each click
 * goes to answer, which logs a wrong pick or closes the round. The next button hands the played
 * file to GameRounds.endRound, which starts another round or opens the statistics.
 * onActivityResult forwards the result of the conversion wait, and onDestroy closes the player.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import de.dorterio.data.Choosables;
import de.dorterio.data.Statistic;

/**
 * Plays a song backwards and offers four names; the right one scores a point when it is the first
 * try.
 */
public class MultipleChoiceGame extends Activity {

	/**
	 * Created in onCreate; startRound and answer read its mManage, timer, points, statistics and
	 * rounds directly.
	 */
	GameRounds game;
	Choosables choosables;
	Statistic statistic;
	private Button[] buttons;
	private Button next;
	private TextView points_text;
	private TextView game_number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_choice_game);

		buttons = new Button[] { (Button) findViewById(R.id.button1), (Button) findViewById(R.id.button2),
				(Button) findViewById(R.id.button3), (Button) findViewById(R.id.button4) };
		next = (Button) findViewById(R.id.button5);
		points_text = (TextView) findViewById(R.id.stats_punkte);
		game_number = (TextView) findViewById(R.id.textViewGameNumber);

		// No time view is passed, since this layout shows no running seconds.
		game = new GameRounds(this, StatisticsActivity.VALUE_GAME_MODE_M_CHOICE,
				(ProgressBar) findViewById(R.id.progressBar), (ProgressBar) findViewById(R.id.spinningbar), null,
				new Runnable() {

					@Override
					public void run() {
						startRound();
					}
				}, new Runnable() {

					@Override
					public void run() {
						// Answers count from when the song can be heard.
						for (Button b : buttons)
							b.setEnabled(true);
					}
				});
		points_text.setText(getResources().getString(R.string.points) + game.points);

		for (Button b : buttons)
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					answer((Button) v);
				}
			});
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next.setVisibility(View.INVISIBLE);
				game.endRound(choosables.getPlayedFile());
			}
		});

		game.begin();
	}

	private void startRound() {
		// Stays the source of the played file and the right answer until the next startRound
		// replaces it; the next button also reads it.
		choosables = game.mManage.getQuizChoosables(game.useIdTags);
		statistic = new Statistic(choosables.getPlayedFile());
		game.statistics.add(statistic);
		game_number.setText(getResources().getString(R.string.info_quiz_game_game_number)
				+ game.statistics.size() + "/" + game.rounds);
		String[] texts = choosables.getChoosables();
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setText(texts[i]);
			// Disabled until the song can be heard, so no click reaches answer while game.timer is
			// still null.
			buttons[i].setEnabled(false);
		}
		game.play(choosables.getPlayedFile());
	}

	private void answer(Button b) {
		if (b.getText().toString().equals(choosables.getRightAnswer())) {
			// A point only when no wrong answer came first.
			if (statistic.getAnswerOrder().length == 0) game.points++;
			// The time is read before game.roundOver, because that call stops the timer and sets
			// it to null.
			statistic.setAnsweredRight(game.timer.getTime());
			game.roundOver();
			// game.timer is null from here until the next round becomes audible, so every button
			// must stay off.
			for (Button button : buttons)
				button.setEnabled(false);
			points_text.setText(getResources().getString(R.string.points) + game.points);
			next.setVisibility(View.VISIBLE);
		} else {
			statistic.addWrongAnswer(b.getText().toString(), game.timer.getTime());
			// A wrong name cannot be picked twice. After three wrong picks, only the right button
			// is still enabled.
			b.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The only request this activity starts is the conversion wait from game.begin, so the
		// request code is not checked.
		game.result(resultCode);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Safe before the first round as well, since close checks the timer and player for null.
		game.close();
	}
}
