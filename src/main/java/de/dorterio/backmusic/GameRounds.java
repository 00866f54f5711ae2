package de.dorterio.backmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dorterio.converter.ConversionManager;
import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;
import de.dorterio.data.Statistic;
import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import util.Timer;

/**
 * What the multiple-choice and the quiz game share: the rounds, one Player for the whole game,
 * the conversions between rounds and the hand-over of the finished game to StatisticsActivity.
 */
class GameRounds {

	MusicManager mManage;
	ArrayList<Statistic> statistics = new ArrayList<Statistic>();
	int rounds;
	int points = 0;
	boolean useIdTags;
	/**
	 * Null until the song of the round can be heard, and again once the round is decided.
	 */
	Timer timer;

	private Activity activity;
	private String gameMode;
	private Player player;
	private ProgressBar pbar;
	private ProgressBar spinner;
	private TextView timeText;
	private Runnable startRound;
	private Runnable audible;

	/**
	 * @param timeText
	 *            shows the seconds of the round, may be null
	 * @param startRound
	 *            starts a round with a WAV ready
	 * @param audible
	 *            runs on the UI thread once the reverse playback of a round can be heard and the
	 *            timer has started
	 */
	GameRounds(Activity activity, String gameMode, ProgressBar pbar, ProgressBar spinner,
			TextView timeText, Runnable startRound, Runnable audible) {
		this.activity = activity;
		this.gameMode = gameMode;
		this.pbar = pbar;
		this.spinner = spinner;
		this.timeText = timeText;
		this.startRound = startRound;
		this.audible = audible;
		if (!Options.isInitzialized()) Options.initizialize(activity.getApplicationContext());
		MenuPlayer.stop();
		mManage = new MusicManager(activity.getApplicationContext());
		useIdTags = Options.getOptionValue(Options.ID_TAGS).equals("true");
		// Without the extra, one round per MP3, at most 10.
		rounds = activity.getIntent().getIntExtra("game_numer", Math.min(MP3db.getNumberofMP3s(), 10));
	}

	/**
	 * With fewer than 2 WAVs, WaitingForConversion converts first; the activity calls next() on
	 * RESULT_OK.
	 */
	void begin() {
		if (mManage.getNumberofWAVs() < 2)
			activity.startActivityForResult(new Intent(activity, WaitingForConversion.class), 1);
		else next();
	}

	/**
	 * The result of WaitingForConversion: the game begins on RESULT_OK, otherwise it is left.
	 */
	void result(int resultCode) {
		if (resultCode == Activity.RESULT_OK) next();
		else activity.finish();
	}

	/**
	 * Starts the next round, waiting for a conversion when no WAV is left, or ends the game after
	 * the last round.
	 */
	void next() {
		if (statistics.size() == rounds) {
			// The date is also the file name StatisticSaver writes to.
			Stats stats = new Stats(statistics,
					new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date()));
			new StatisticSaver(activity.getApplicationContext()).saveStats(stats);
			Intent i = new Intent(activity, StatisticsActivity.class);
			i.putExtra(StatisticsActivity.EXTRA_STATS, stats);
			i.putExtra(StatisticsActivity.EXTRA_POINTS, points);
			i.putExtra(StatisticsActivity.EXTRA_GAME_MODE, gameMode);
			activity.startActivity(i);
			activity.finish();
		} else if (mManage.getNumberofWAVs() == 0) {
			spinner.setVisibility(View.VISIBLE);
			// Counts the wait; the auto conversion mode converts shorter parts the more waits
			// there were.
			Options.setOptionValue(Options.NUMBER_WAITING,
					"" + (Integer.parseInt(Options.getOptionValue(Options.NUMBER_WAITING)) + 1));
			new AsyncTask<Void, Void, Void>() {

				// Counts on its own MusicManager, so mManage stays on the UI thread.
				private MusicManager counter = new MusicManager(activity.getApplicationContext());

				@Override
				protected Void doInBackground(Void... params) {
					while (counter.getNumberofWAVs() == 0) {
						publishProgress();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(Void... values) {
					if (!ConversionManager.isConverting()) mManage.convert(null);
				}

				@Override
				protected void onPostExecute(Void result) {
					spinner.setVisibility(View.INVISIBLE);
					if (!activity.isFinishing()) startRound.run();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else startRound.run();
	}

	/**
	 * Plays the WAV backwards; the timer starts when it can be heard.
	 */
	void play(File wav) {
		try {
			if (player == null) {
				player = new Player(wav, pbar);
				player.attachPlayerStateListener(new PlayerStateListener() {

					@Override
					public void startedPlayingReverse() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								timer = new Timer(timeText);
								timer.start();
								audible.run();
							}
						});
					}
				});
			} else player.setTrack(wav);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		player.slow_start_reversed(35);
	}

	/**
	 * Stops the timer and turns the song to forward playback once the round is decided.
	 */
	void roundOver() {
		timer.stop();
		timer = null;
		player.slow_stopstart();
	}

	/**
	 * The played WAV is removed only after playback was stopped, and conversions keep up to 4
	 * WAVs ready.
	 */
	void endRound(File played) {
		player.stop_withoutClose();
		mManage.removeConvertedWav(played, false);
		if (mManage.getNumberofWAVs() < 4) mManage.convert(null);
		next();
	}

	void close() {
		if (timer != null) timer.stop();
		if (player != null) player.close();
		player = null;
	}
}
