// Stand-in for the Play Services GoogleApiClient: a local connected/disconnected flag, no account and no network.
package com.google.android.gms.common.api;

public class GoogleApiClient {

	private boolean connected = false;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
