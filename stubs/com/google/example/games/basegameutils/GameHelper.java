// Stand-in for the Play Games sample GameHelper: signing in only flips a local flag, no account and no network.
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	private final BaseGameActivity activity;
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private boolean connectOnStart = false;

	GameHelper(BaseGameActivity activity) {
		this.activity = activity;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	/** Signs in and reports success to the activity. */
	public void beginUserInitiatedSignIn() {
		apiClient.connect();
		activity.onSignInSucceeded();
	}

	/** Called from the activity's onStart: signs in when connect-on-start is set. */
	void onStart() {
		if (connectOnStart && !isSignedIn()) beginUserInitiatedSignIn();
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public void signOut() {
		apiClient.disconnect();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}
