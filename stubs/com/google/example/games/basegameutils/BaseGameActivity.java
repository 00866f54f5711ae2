// Stand-in for the Play Games sample BaseGameActivity: an Activity that owns a local GameHelper.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {

	private final GameHelper helper = new GameHelper(this);

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	/**
	 * With no onStop here, the stub never disconnects when the activity stops, unlike the real
	 * class.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
	}

	public GameHelper getGameHelper() {
		return helper;
	}

	protected boolean isSignedIn() {
		return helper.isSignedIn();
	}

	protected void signOut() {
		helper.signOut();
	}

	protected GoogleApiClient getApiClient() {
		return helper.getApiClient();
	}
}
