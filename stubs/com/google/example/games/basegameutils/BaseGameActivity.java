// Stand-in for Play Games' sample BaseGameActivity: not signed in at launch, a sign-in the user asks for succeeds.
package com.google.example.games.basegameutils;

import android.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class BaseGameActivity extends Cocos2dxActivity {
	private final GoogleApiClient mClient = new GoogleApiClient();

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		mClient.connect();
		onSignInSucceeded();
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}
}
