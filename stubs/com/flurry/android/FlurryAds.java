// Stand-in for Flurry's ad service: a fetch readies the space at once, an ad is a placeholder dialog.
package com.flurry.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAds {
	private static final String TAG = "FlurryAds";
	private static final Set<String> readySpaces = new HashSet<String>();
	private static FlurryAdListener listener;

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	/**
	 * Readies the space and reports it at once, with no network fetch as in Flurry.
	 */
	public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
		Log.i(TAG, "fetch " + adSpace);
		readySpaces.add(adSpace);
		listener.spaceDidReceiveAd(adSpace);
	}

	public static boolean isAdReady(String adSpace) {
		return readySpaces.contains(adSpace);
	}

	/**
	 * The ad is a placeholder dialog rather than Flurry-served content.
	 */
	public static void displayAd(Context context, final String adSpace, ViewGroup container) {
		if (!isAdReady(adSpace) || !listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_TAKEOVER)) {
			return;
		}
		readySpaces.remove(adSpace);
		new AlertDialog.Builder(context).setTitle("Ad").setMessage(adSpace).setCancelable(false)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onAdClosed(adSpace);
					}
				}).create().show();
		listener.onAdOpened(adSpace);
	}

	public static void removeAd(Context context, String adSpace, ViewGroup container) {
		readySpaces.remove(adSpace);
	}
}
