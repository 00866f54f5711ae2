package de.dorterio.backmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import de.dorterio.converter.ConversionManager;
import de.dorterio.converter.OnConversionUpdate;
import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;

import java.io.File;

import util.Transition;

/**
 * The Class WaitingForConversion. This class converts the MP3s to WAVs which is
 * necassary. There are two different states of WaitingForConversion. 1. If
 * there are not at least two WAVs ConversionManager starts to convert mp3s into
 * WAVs 2. If at least two WAVs already exist,
 * WaitingForConvertion-activity finishes itself.
 * 
 * If conversion fails a message is being displayed and user can choose, abort
 * or open settings. If the back button or the Up button of the action bar is
 * pressed while the conversion needs to continue, a toast is displayed instead
 * of finishing.
 */
public class WaitingForConversion extends Activity
{
	/**
	 * Shows a four-frame animation while enough WAVs are produced, then returns a result to the
	 * caller.
	 */
	private MusicManager mManage;

	private Transition t;

	/**
	 * Counts successful conversions since the last start; compared with the requested number to
	 * decide when to finish.
	 */
	private int converted = 0;

	/** The Constant CORRUPT_MP3 if mp3 file is corrupted. */
	public static final int CORRUPT_MP3 = 1;

	/** The Constant NOT_ENOUGH_STORAGE if not enough space for conversion. */
	public static final int NOT_ENOUGH_STORAGE = 2;

	/** The Constant ERROR_CODE. */
	public static final String ERROR_CODE = "error_code";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting_for_conersion);
		setupActionBar();

		// Animation has 4 Frames
		t = new Transition(new Drawable[] {
				getResources().getDrawable(R.drawable.step1),
				getResources().getDrawable(R.drawable.step2),
				getResources().getDrawable(R.drawable.step3),
				getResources().getDrawable(R.drawable.step4) });

		mManage = new MusicManager(getApplicationContext());
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Returns true without inflating a menu, so the action bar gets no menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean return_code = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				boolean isConverting = ConversionManager.isConverting();

				// Up is refused only while both fewer than 2 WAVs exist and a conversion is
				// running.
				if ((mManage.getNumberofWAVs() < 2) & isConverting)
				{

					Toast t = Toast.makeText(getApplicationContext(),
							R.string.toast_wait_for_conversion,
							Toast.LENGTH_SHORT);
					t.show();
					return_code = true;

				} else
				{
					NavUtils.navigateUpFromSameTask(this);
				}
				break;
			default:
				return_code = super.onOptionsItemSelected(item);
				break;
		}
		return return_code;
	}

	/**
	 * Starts Conversion process.
	 * 
	 * @param p
	 *            the progress bar showing the conversion progress
	 */
	public void startConversion(ProgressBar p)
	{
		p.setProgress(0);
		final TextView tv2 = (TextView) findViewById(R.id.textView2);

		// At least 4 MP3s are required; with fewer the user is sent to the MusicPicker.
		if (mManage.getNumberofMP3s() >= 4) {
			// Number of WAVs still missing to reach 2. onStart calls this only when fewer than 2
			// WAVs exist, so it is 1 or 2; with 0 WAVs the text starts at "0/2".
			final int difference = 2 - mManage.getNumberofWAVs();
			converted = 0;
			tv2.setText(converted + "/" + difference);
			// One convert call per missing WAV, each with its own callback sharing the converted
			// counter.
			for (int i = difference; i > 0; i--)
			{
				Log.d("WaitingForConversion", "Convert");
				mManage.convert(p,
						new OnConversionUpdate()
						{

							@Override
							public void conversionNotPossible(final File f)
							{
								Tracker t = EasyTracker
										.getInstance(WaitingForConversion.this);
								t.send(new HitBuilders.EventBuilder().setCategory("WaitingForConversion").setAction("Conversion").setLabel("Conversion Not Possible: Corrupt MP3").build());
								final String file = f.getPath();
								final String todisplay = getResources()
										.getString(R.string.conversion_impossible);
								AlertDialog.Builder b = new AlertDialog.Builder(
										WaitingForConversion.this)
										.setTitle("Conversion Impossible")
										.setMessage(todisplay + "\n\n" + file)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int which)
													{

														setResult(
																RESULT_CANCELED,
																new Intent()
																		.putExtra(
																				ERROR_CODE,
																				CORRUPT_MP3));
														finish();

													}
												});

								// The dialog is only shown while the activity is not finishing,
								// since it would open over a window that is going away.
								if (!isFinishing())
								{
									b.show();
								}
								// Halts any remaining conversions once one of them has reported an
								// error.
								ConversionManager.stop();
							}

							@Override
							public void conversionFinished(long time)
							{
								converted++;

								tv2.setText(converted + "/" + difference);
								// Finishes with RESULT_OK only after every requested conversion
								// has succeeded; with difference 2 the second success does this.
								// A conversion still running from an earlier start also counts.
								if (converted >= difference)
								{
									setResult(Activity.RESULT_OK);
									finish();
								}
								Tracker t = EasyTracker.getInstance(WaitingForConversion.this);
								 t.send(MapBuilder
							      .createTiming("conversion",    // Timing category (required)
							                    time,       // Timing interval in milliseconds (required)
							                    "conversion_time",  // Timing name 
							                    null)         // Timing label 
							      .build());
								 
								t.send(new HitBuilders.EventBuilder().setCategory("WaitingForConversion").setAction("Conversion").setLabel("Conversion Successful").build());

							}

							@Override
							public void conversionFailed()
							{
								Tracker t = EasyTracker
										.getInstance(WaitingForConversion.this);
								t.send(new HitBuilders.EventBuilder().setCategory("WaitingForConversion").setAction("Conversion").setLabel("Conversion Failed: Not Enough Storage").build());
								AlertDialog.Builder b = new AlertDialog.Builder(
										WaitingForConversion.this)
										.setTitle("Conversion Failed")
										.setMessage(
												R.string.conversion_fail)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int which)
													{

														// The caller receives NOT_ENOUGH_STORAGE in the
														// ERROR_CODE extra to tell it apart from
														// CORRUPT_MP3.
														setResult(
																RESULT_CANCELED,
																new Intent()
																		.putExtra(
																				ERROR_CODE,
																				NOT_ENOUGH_STORAGE));
														finish();

													}
												})
										.setNegativeButton(
												"Open Settings",
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int which)
													{
														// Opens the settings without finishing, so this
														// activity stays below them.
														Intent i = new Intent(
																getApplicationContext(),
																OptionsActivity.class);
														startActivity(i);
													}
												});
								if (!isFinishing())
								{
									b.show();
								}
								ConversionManager.stop();
							}
						});
			}

		} else
		{

			// not enough MP3s

			Toast t = Toast.makeText(WaitingForConversion.this,
					R.string.toast_select_more_mp3s, Toast.LENGTH_SHORT);
			t.show();
			// first_start is passed so the picker knows it is part of the initial setup.
			Intent i = new Intent(this, MusicPicker.class);
			i.putExtra("first_start", true);
			startActivity(i);
			finish();

		}
	}

	/**
	 * Called when the user presses the back button.
	 */
	@Override
	public void onBackPressed()
	{
		boolean isConverting = ConversionManager.isConverting();

		// Back behaves like Up: blocked only while under 2 WAVs exist and a conversion is running.
		if ((mManage.getNumberofWAVs() < 2) & isConverting)
		{
			Toast t = Toast.makeText(getApplicationContext(),
					R.string.toast_wait_for_conversion, Toast.LENGTH_SHORT);
			t.show();

		} else
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);

		imageView.setImageDrawable(t);
		t.startTransition(900, 200);
		final ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
		p.getProgressDrawable().setColorFilter(
				Color.argb(255, 92, 229, 67), PorterDuff.Mode.SRC_IN);
		// Three cases: too few MP3s goes to the picker, fewer than 2 WAVs starts conversion,
		// otherwise there is nothing to do.
		if (MP3db.getNumberofMP3s() < 4)
		{
			// not enough MP3s starting MusicPicker

			Log.d("TEST", "" + MP3db.getNumberofMP3s());
			Intent i = new Intent(this, MusicPicker.class);
			i.putExtra("first_start", true);
			startActivity(i);
			// RESULT_OK is returned even when redirecting to the picker.
			setResult(Activity.RESULT_OK);
			finish();
		} else if (mManage.getNumberofWAVs() < 2)
		{
			// starts the conversion if less than 2 WAV exists
			startConversion(p);
		} else
		{
			// returns if more than 1 WAV exists
			setResult(Activity.RESULT_OK);
			finish();
		}

	}
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// Stops the animation started in onStart.
		t.stop();
	}
}
