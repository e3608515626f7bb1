// Stand-in for Play services' API client: only the connected state, no Play services.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean connected;

	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
