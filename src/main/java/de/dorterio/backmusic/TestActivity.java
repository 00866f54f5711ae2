/*
 * Test screen for playback and conversion that loads one WAV from MusicManager into a Player and
 * wires buttons to forward play, stop, fresh tracks, reversed MP3 playback, conversion, cleanup
 * and other screens. The fields p and f are shared: onPause and onStop close and clear p, and
 * onResume rebuilds it from f. A background thread started by button8 cycles through WAVs and tops
 * up conversions until the stop flag is set, reading and writing p alongside the UI handlers.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.dorterio.converter.ConversionManager;
import de.dorterio.data.MusicManager;

import java.io.File;
import java.io.FileNotFoundException;

public class TestActivity extends Activity {
	private MusicManager mManage;

	ProgressBar pbar;
	File f;
	Player p;
	/**
	 * Set to true only by onStop and at the end of the button8 thread, and never reset, so a loop
	 * started afterwards runs no iteration.
	 */
	boolean stop = false;
	TextView tv;
	TextView tpf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		setupActionBar();
		// The returned directory is unused; the call makes the app's external music directory
		// exist before MusicManager works with files.
		getBaseContext().getExternalFilesDir(
				Environment.DIRECTORY_MUSIC);
		mManage = new MusicManager(getApplicationContext());

		// Without any WAV, or if opening it throws, p stays null and forward, stop and onResume
		// skip or tolerate the missing player.
		if (mManage.getNumberofWAVs() > 0)
			try
			{
				f = mManage.getWavwithoutRepetition();
				p = new Player(f);
			} catch (FileNotFoundException e)
			{
			}

		pbar = (ProgressBar) findViewById(R.id.progressBar);

		tv = (TextView) findViewById(R.id.stats_punkte);
		tpf = (TextView) findViewById(R.id.textViewpf);
		// Must follow the lookup of tpf, which refreshPlayableFiles dereferences.
		refreshPlayableFiles();
		Toast t = Toast.makeText(getApplicationContext(),
				R.string.toast_warning_experimental, Toast.LENGTH_LONG);
		t.show();

		final Button bmultiplayer = (Button) findViewById(R.id.button8);
		bmultiplayer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The first iteration draws a WAV, so the run needs one to start.
				if (mManage.getNumberofWAVs() == 0)
					return;
				// Plays tracks reversed in a loop until stopped, converting new ones as needed
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// The activity's player is dropped so the loop can build its own with the
						// two-argument constructor.
						if (p != null)
							p.close();
						p = null;
						// Replaces the shared field, so the UI handlers use this manager from now
						// on too.
						mManage = new MusicManager(TestActivity.this);
						int i = 0;
						while(!stop){
							Log.d("TEST", "Iteration: "+i);
							File fi = mManage.getWavwithoutRepetition();
							if (p == null) {
								try {
									p = new Player(fi,null);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}else {
								p.setTrack(fi);
							}
							
							// Starts a conversion before playback whenever fewer than four WAVs
							// remain, so files keep arriving while tracks play.
							if (mManage.getNumberofWAVs() < 4)
								mManage.convert(pbar);
							// p stays null when the WAV could not be opened or onPause cleared it.
							if (p != null)
								p.slow_start_reversed(35);
							try {
								Thread.sleep(8000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// onPause may have closed and cleared the player meanwhile.
							if (p != null)
								p.slow_stopstart(50, Integer.MAX_VALUE);
							try {
								Thread.sleep(3000);
							} catch (Exception e) {
							}

							// Busy-waits in 1 ms steps until at least two WAVs exist, starting a
							// new conversion each time none is running.
							while (mManage.getNumberofWAVs() < 2) {
								// Warteschleife
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if(!ConversionManager.isConverting()){
									mManage.convert(pbar);
								}
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(p!= null)
											p.stop_withoutClose();
							// The played file is handed back to the manager each round, which the
							// conversion checks above then replenish.
							mManage.removeConvertedWav(fi, false);
							i++;
						}
						stop = true;	
					}
				});
				t.start();

			}
		});
		// Overrides the layout's label for this button.
		bmultiplayer.setText("Test HTC Bug");

		final Button nbutton = (Button) findViewById(R.id.button10);
		nbutton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(),
						GlobalStatistics.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true when the Up button is handled here; other items defer to the superclass.
		boolean return_code = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				return_code = super.onOptionsItemSelected(item);
				break;
		}
		return return_code;
	}

	public void refreshPlayableFiles()
	{
		tpf.setText("Playable Files: " + mManage.getNumberofWAVs());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Releases the player while hidden; onResume recreates it from f.
		if (p != null) {
			p.close();
		}
		p = null;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (p != null)
			p.close();
		p = null;
		// Ends the button8 loop after its current round; the screen-on flag pairs with the one
		// added in onResume.
		stop = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			 // f is only set once a WAV was drawn, so without one no player is created.
			 if ((f != null)) p = new Player(f);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void forward(View v)
	{
		if (mManage.getNumberofWAVs() != 0 && p != null)
		{
			// Acts only when the player is stopped or playing in reverse; the single bar evaluates
			// both calls.
			if (((p.getPlayer_State() == Player.PLAYER_STATE_STOPPED) | (p.getPlayer_State() == Player.PLAYER_STATE_PLAYING_REVERSE)))
			{
				Log.d("BackMusic", "Button forward");

				p.slow_stopstart(45, 70);
			}
		}
	}

	public void reverse(View v)
	{

		// Requires at least one WAV even though an MP3 is played.
		if (mManage.getNumberofWAVs() != 0)
		{
			MP3Player play = null;
			try
			{
				File mp3 = mManage.getMp3withoutRepetition();
				// Once every MP3 was returned, the draw starts over.
				if (mp3 == null) {
					mManage.resetMP3Repetition();
					mp3 = mManage.getMp3withoutRepetition();
				}
				play = new MP3Player(mp3);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			// play stays null when the MP3 could not be opened.
			if (play != null)
				play.playreverse();
		}
	}

	public void convert(View v)
	{

		mManage.convert(pbar);
	}

	public void stop(View v)
	{
		// The empty catch also absorbs the case where p is null.
		try {
			p.stop_music();
		} catch (Exception e) {
		}
	}
	public void quizGame(View v){
		Intent i = new Intent(getBaseContext(),QuizGame.class);
		startActivity(i);
	}
	public void newMusic(View v)
	{
		try
		{
			p.close();
		} catch (Exception e)
		{
		}
		try
		{
			// If either step throws, p keeps the closed player while f may already name the new
			// file.
			f = mManage.getWavwithoutRepetition();
			p = new Player(f);
		} catch (Exception e)
		{
			Log.d("BackMusic", "Player not initalized");
		}
	}

	public void test(View v)
	{
		// null once every MP3 has its WAV
		File mp3 = mManage.getUnconvertedMp3();
		if (mp3 != null)
			ConversionManager.convert(getBaseContext().getExternalFilesDir(
					Environment.DIRECTORY_MUSIC).getPath(),
					mp3, pbar, mManage,
					getApplicationContext());
	}

	public void textanzeigen(String text)
	{
		tv.setText(text);
	}

	public void bluetooth(View v)
	{
		Intent i = new Intent(getApplicationContext(),
				BluetoothMultiplayer.class);
		startActivity(i);
	}

	public void clean(View v)
	{
		mManage.clean();
	}
}
