/*
 * Builds a typed-answer round loop on top of GameRounds. startRound takes a WAV that has not been
 * repeated and computes its answer string. It resets the input, the check button, the tick image
 * and the give-up button, then starts reverse playback. Once the song is audible, the callback
 * enables check and sets a 15-second timeout that reveals the give-up button. check compares the
 * typed text with the answer, and both a right guess and a give-up end in roundOver. next then
 * hands the WAV to GameRounds.endRound. Suggestions are built once in onCreate from every MP3 in
 * MP3db.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import de.dorterio.data.Choosables;
import de.dorterio.data.MP3db;
import de.dorterio.data.Statistic;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import util.TimeOutListener;

/**
 * Plays a song backwards; its name is typed, with the names of all MP3s as suggestions. After 15
 * seconds the round can be given up.
 */
public class QuizGame extends Activity {

	GameRounds game;
	Statistic statistic;
	/**
	 * The WAV of the current round; the next button passes it to endRound so it is removed after
	 * playback.
	 */
	private File wav;
	/**
	 * Computed once per round. check compares the typed text with it, and giving up writes it into
	 * the field.
	 */
	private String answer;
	private AutoCompleteTextView auto_text;
	private Button check;
	private Button giveup;
	private Button next;
	private ImageView image_right;
	private TextView game_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_game);

		auto_text = (AutoCompleteTextView) findViewById(R.id.auto_text);
		check = (Button) findViewById(R.id.button1);
		giveup = (Button) findViewById(R.id.button_giveup);
		next = (Button) findViewById(R.id.button_next);
		image_right = (ImageView) findViewById(R.id.image_right);
		game_count = (TextView) findViewById(R.id.tv_game_count);

		game = new GameRounds(this, StatisticsActivity.VALUE_GAME_MODE_QUIZ,
				(ProgressBar) findViewById(R.id.pbar_playing), (ProgressBar) findViewById(R.id.pbar_convert_spinning),
				(TextView) findViewById(R.id.textViewGiveUP15s), new Runnable() {

					@Override
					public void run() {
						startRound();
					}
				}, new Runnable() {

					@Override
					public void run() {
						// Called on every tick once 15 s have passed.
						game.timer.setTimeOut(15, new TimeOutListener() {

							@Override
							public void onTimeOut() {
								giveup.setVisibility(View.VISIBLE);
							}
						});
						// check is enabled only after the timer exists, because check() reads
						// game.timer.getTime().
						check.setEnabled(true);
					}
				});

		// Every MP3 is suggested in the form its answer takes.
		ArrayList<String> answers = new ArrayList<String>();
		// Each MP3 goes through the same Choosables call that startRound uses, so the suggestions
		// are spelled exactly as the answers.
		for (File mp3 : MP3db.getMP3List())
			answers.add(new Choosables(1, mp3, game.useIdTags).getRightAnswer());
		auto_text.setAdapter(new ArrayAdapter<String>(this, R.layout.listtext, answers));

		check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				check();
			}
		});
		findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				auto_text.setText("");
			}
		});
		giveup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A given-up round carries the right answer and its time like any other.
				statistic.setAnsweredRight(game.timer.getTime());
				statistic.setGiveUp(true);
				// Showing the answer in the field tells the player the right name before next is
				// pressed.
				auto_text.setText(answer);
				roundOver();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next.setVisibility(View.INVISIBLE);
				game.endRound(wav);
			}
		});

		game.begin();
	}

	private void startRound() {
		// Replaced on every round. endRound removes the previous WAV before next() runs startRound
		// again.
		wav = game.mManage.getWavwithoutRepetition();
		// The same answer the multiple-choice game shows for this WAV.
		answer = new Choosables(1, wav, game.useIdTags).getRightAnswer();
		statistic = new Statistic(wav);
		game.statistics.add(statistic);
		game_count.setText(getResources().getString(R.string.info_quiz_game_game_number)
				+ game.statistics.size() + "/" + game.rounds);
		// Clears what the previous round left: typed text, the enabled check button, the tick
		// image and a visible give-up button.
		auto_text.setText("");
		check.setEnabled(false);
		image_right.setVisibility(View.INVISIBLE);
		giveup.setVisibility(View.INVISIBLE);
		game.play(wav);
	}

	private void check() {
		String typed = auto_text.getText().toString();
		// An empty field is not a guess.
		if (typed.trim().equals("")) return;
		// Only the typed text is trimmed and upper-cased with Locale.US; answer is compared as it
		// is. For example, " abc " becomes "ABC" and matches only an answer of exactly "ABC".
		if (typed.trim().toUpperCase(Locale.US).equals(answer)) {
			// The time is read before roundOver, which stops the timer and sets it to null.
			statistic.setAnsweredRight(game.timer.getTime());
			game.points++;
			image_right.setVisibility(View.VISIBLE);
			roundOver();
		} else {
			// The wrong guess is stored untrimmed, as typed, and the field is cleared for the next
			// try.
			statistic.addWrongAnswer(typed, game.timer.getTime());
			auto_text.setText("");
		}
	}

	/**
	 * The song turns to forward playback, and the next round can be started.
	 */
	private void roundOver() {
		// After this call game.timer is null, so check and give-up, which both read it, are
		// switched off.
		game.roundOver();
		check.setEnabled(false);
		giveup.setVisibility(View.INVISIBLE);
		next.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The only request started here is the conversion wait from game.begin, so the request
		// code is not checked.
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
		// Stops the timer and closes the game's Player, including when the activity is left
		// mid-round.
		game.close();
	}
}
