package de.dorterio.backmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

import util.Transition;

/**
 * The main menu and launcher: it opens the two games, the options and the test mode, and plays
 * the menu music while it shows. On the first start it opens PlayGamesServices, and with fewer
 * than 4 MP3s it sends the user to the MusicPicker.
 */
public class MainActivity extends Activity {

	private static final int FIRST_SETTINGS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(!Options.isInitzialized()){
			Options.initizialize(getApplicationContext());
		}
		// Only "false" opts out, as the usage statistics checkbox stores it.
		GoogleAnalytics.getInstance(this).setAppOptOut(Options.getOptionValue(Options.ANALYTICS).equals("false"));

		// Makes sure the app's external music directory exists before MusicManager is used.
		getBaseContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// The first start asks for the first settings once; onActivityResult stores that it did.
		if(Options.getOptionValue(Options.FIRST_START).equals("true")){
			startActivityForResult(new Intent(this, PlayGamesServices.class), FIRST_SETTINGS);
		}
		MusicManager mManage=new MusicManager(getApplicationContext());
		if(mManage.getNumberofMP3s()<4){
			// not enough MP3s: the picker is part of the initial setup
			Intent i = new Intent(this, MusicPicker.class);
			i.putExtra("first_start", true);
			startActivity(i);
		}

		RelativeLayout r1=(RelativeLayout)this.findViewById(R.id.r1);
		Transition t=new Transition(new Drawable[]{
				getResources().getDrawable(R.drawable.game_chooser_left_compressed),
				getResources().getDrawable(R.drawable.game_chooser_right_compressed)
		});
		r1.setBackground(t);
		t.reverse(true);
		if(Options.getOptionValue(Options.ANIMATIONS).equals("true")){
			t.startTransition(1200, 1500);
		}

		// button1 to button4 open the screen at the same position
		int[] buttons={R.id.button1, R.id.button2, R.id.button3, R.id.button4};
		Class<?>[] screens={MultipleChoiceGame.class, QuizGame.class, OptionsActivity.class, TestActivity.class};
		for(int i=0;i<buttons.length;i++){
			final Class<?> screen=screens[i];
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), screen));
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==FIRST_SETTINGS){
			Options.setOptionValue(Options.FIRST_START, "false");
		}
	}

	//Start Analatics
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

	// Menu music plays only while the menu shows.
	@Override
	protected void onResume() {
		super.onResume();
		MenuPlayer.start(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MenuPlayer.stop();
	}
}
