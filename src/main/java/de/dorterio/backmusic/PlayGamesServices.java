/*
 * Shows a screen where the user signs in to or out of Google Play Games, keeps the
 * "google_play_games" option in step with that state, and reports each change to Google Analytics.
 * onCreate reads the option to decide which of the two buttons is visible and whether the game
 * helper connects on start. The sign-in button starts a sign-in whose outcome arrives later in
 * onSignInSucceeded or onSignInFailed, which update the same buttons, text and option. The next
 * button finishes with SIGNED_IN or NOT_SIGNED_IN as the activity result, so the caller learns the
 * state without reading the option.
 */
package de.dorterio.backmusic;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.SignInButton;
import com.google.example.games.basegameutils.BaseGameActivity;

import de.dorterio.data.Options;

public class PlayGamesServices extends BaseGameActivity {

	private SignInButton sign_in;
	private Button sign_out;
	
	
	/**
	 * Result codes passed to setResult by the next button; the calling activity compares the
	 * returned code against these.
	 */
	public static final int NOT_SIGNED_IN = 18;
	public static final int SIGNED_IN = 17;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_start_play_services);
		
		
		
		// Options must be initialized before the getOptionValue call below and before any click
		// handler writes an option.
		if (!Options.isInitzialized()) Options.initizialize(getApplicationContext());
		sign_in = (SignInButton) findViewById(R.id.button2);
		
		sign_in.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Tracker t = EasyTracker.getInstance(PlayGamesServices.this);
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Google Play Games")
				.setAction("Status Changed")
				.setLabel("Requested Sign-In")
				.build());
				
				// Only starts the sign-in; its outcome comes later through onSignInSucceeded or
				// onSignInFailed.
				getGameHelper().beginUserInitiatedSignIn();
				
			}
		});
		
		sign_out = (Button) findViewById(R.id.button_signout);
		
		sign_out.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				signOut();
				
				Tracker t = EasyTracker.getInstance(PlayGamesServices.this);
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Google Play Games")
				.setAction("Status Changed")
				.setLabel("Signed-Out")
				.build());
				((TextView)findViewById(R.id.textView3)).setText(R.string.play_games_text);
				sign_in.setVisibility(View.VISIBLE);
				sign_out.setVisibility(View.INVISIBLE);
				// Stored as the string "false" to match the equals("true") test in onCreate, so
				// the next visit starts with connect-on-start off.
				Options.setOptionValue("google_play_games", "false");
				
				
				
			}
		});
		
		// Connect-on-start is chosen here in onCreate, before the activity starts; a stored "true"
		// shows the signed-in layout at once, before any connection result arrives.
		if (Options.getOptionValue("google_play_games").equals("true")) {
			getGameHelper().setConnectOnStart(true);	
			sign_in.setVisibility(View.INVISIBLE);
			sign_out.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textView3)).setText(R.string.signed_in);
		}
		else {
			getGameHelper().setConnectOnStart(false);	
			((TextView)findViewById(R.id.textView3)).setText(R.string.play_games_text);
			sign_in.setVisibility(View.VISIBLE);
			sign_out.setVisibility(View.INVISIBLE);
			
		}
		
		Button next = (Button) findViewById(R.id.button1);
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// isSignedIn asks the game helper about the live connection, not the stored
				// option.
				if (isSignedIn()) setResult(SIGNED_IN);
				else setResult(NOT_SIGNED_IN);		
				finish();
			}
		});
		
		
	}
	
	@Override
	public void onSignInFailed() {
		((TextView)findViewById(R.id.textView3)).setText(R.string.play_games_text);
		sign_in.setVisibility(View.VISIBLE);
		sign_out.setVisibility(View.INVISIBLE);
		Options.setOptionValue("google_play_games", "false");
		// Mirrors the option just written, so the helper state and the stored "false" agree.
		getGameHelper().setConnectOnStart(false);
	
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without inflating a menu resource, so the menu has no items.
		return true;
	}


	@Override
	public void onSignInSucceeded() {


		
		sign_in.setVisibility(View.INVISIBLE);
		sign_out.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textView3)).setText(R.string.signed_in);
		Options.setOptionValue("google_play_games", "true");
		
		Tracker t = EasyTracker.getInstance(this);
		t.send(new HitBuilders.EventBuilder()
		.setCategory("Google Play Games")
		.setAction("Status Changed")
		.setLabel("Sign-In Successful")
		.build());
		
		getGameHelper().setConnectOnStart(true);	


			
		
	}


	@Override
	public void onStart() {

		super.onStart();

		// Analytics activity tracking is started and stopped alongside the activity lifecycle.
		EasyTracker.getInstance(this).activityStart(this);
		
	}


	@Override
	public void onStop() {

		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
		
	}


}
