/*
 * Hosts the Cocos2d-x game and bridges its engine to Android services: Google Play Games sign-in,
 * achievements and leaderboards, Flurry interstitial ads and event tracking, Google Play billing
 * for one premium item, dialogs, browser links and the expansion file download. Engine messages
 * arrive through AndroidNDKHelper at the public methods that take a JSONObject, and most answers
 * go back through sendCallback as a message named after the method plus "Callback". Lifecycle
 * methods pair up the shared state: the wake lock between onResume and onPause, the Flurry session
 * between onStart and onStop, and the billing helper between onCreate and onDestroy. Some answers
 * come later by another path: Play Games screens answer from onActivityResult, and purchases and
 * restores answer from IabHelper listeners after mHelper consumes the activity result.
 */
package com.talnedor.games.bardadum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.easyndk.classes.AndroidNDKHelper;
import com.talnedor.games.bardadum.inappbilling.util.IabHelper;
import com.talnedor.games.bardadum.inappbilling.util.IabResult;
import com.talnedor.games.bardadum.inappbilling.util.Inventory;
import com.talnedor.games.bardadum.inappbilling.util.Purchase;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.Games;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class Bardadum extends BaseGameActivity implements FlurryAdListener {
	/**
	 * Request codes for activities started here; 1001 and 1002 are matched in onActivityResult to
	 * tell the engine a Play Games screen closed, and 1003 is handed to IabHelper for the purchase
	 * flow.
	 */
	private static final int REQUEST_CODE_PLAY_SERVICES_SHOW_LEADERBOARDS = 1001;
	private static final int REQUEST_CODE_PLAY_SERVICES_SHOW_ACHIEVEMENTS = 1002;
	private static final int REQUEST_CODE_IN_APP_BILLING_PURCHASE = 1003;

	/**
	 * Ad space name used for every Flurry fetch, display and removal in this class, so all
	 * interstitial calls share one space.
	 */
	protected static String FLURRY_INTERSTIAL = "Bardadum Android";
	/**
	 * Product id of the single premium item; purchase, restore and ownership checks all compare
	 * against it.
	 */
	protected static String IN_APP_BILLING_ID = "com.talnedor.games.bardadum.premium";

	private IabHelper mHelper;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so each release follows
	 * an acquire.
	 */
	private PowerManager.WakeLock wl;

	static {
		// Loads the native game library when the class is first loaded, before any instance's
		// onCreate runs.
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// IHM
			super.onActivityResult(requestCode, resultCode, data);

			// Callbacks au moteur
			switch (requestCode) {
			// Closing the leaderboard or achievements screen always reports success, whatever
			// resultCode says; a failure reply for these screens is sent only when the player is
			// not signed in.
			case REQUEST_CODE_PLAY_SERVICES_SHOW_LEADERBOARDS:
				sendCallback("showLeaderBoard", null, true, null);
				break;
			case REQUEST_CODE_PLAY_SERVICES_SHOW_ACHIEVEMENTS:
				sendCallback("showAchievements", null, true, null);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity as the receiver of engine messages sent through
		// AndroidNDKHelper, which reach the public methods taking a JSONObject.
		AndroidNDKHelper.SetNDKReciever(this);

		// Ecran allumé
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; holding it is tied to onResume and onPause.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");

		// Cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// In App Billing
		String base64EncodedPublicKey = getString(R.string.google_play_licensing);

		// The helper uses the licensing key from resources; setup runs asynchronously and its
		// outcome is only logged, nothing else here waits for it.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		// Initialize IAB
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("in-app billing", "In-app Billing setup failed: " + result);
				} else {
					Log.d("in-app billing", "In-app Billing is set up OK");
				}
			}
		});

		// APK expansion files, fetched by the download service while they are missing
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), CustomDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is only logged; the activity carries on without starting the
			// download.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The null check keeps dispose from running on a helper that was never created or is
		// already gone.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balanced with the acquire in onResume, so the lock is held only while the activity is in
		// the foreground.
		wl.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wl.acquire();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView()
	{
	    // Replaces the default engine surface so the EGL configuration below is used.
	    Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	    // RGB565 with a 16-bit depth and 8-bit stencil buffer
	    glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8); 
	    
	    return glSurfaceView;
	}
	
	@Override
	public void onLowMemory() {
		// The engine receives "memoryWarningCallback" with result "1" before the platform handling
		// in super.
		sendCallback("memoryWarning", null, true, null);
		super.onLowMemory();
    }
	
	@Override
	public void onStart() {
		super.onStart();

		// Flurry
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_appspot_app_id));
		// Registers this activity for the ad events below, then prefetches a fullscreen ad into
		// the content view so one may be ready when the engine asks.
		FlurryAds.setAdListener(this);
		FlurryAds.fetchAd(this, FLURRY_INTERSTIAL, getMainViewGroup(), FlurryAdSize.FULLSCREEN);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Flurry
		FlurryAds.removeAd(this, FLURRY_INTERSTIAL, getMainViewGroup());
		// Ends the analytics session opened in onStart, after the ad has been removed.
		FlurryAgent.onEndSession(this);
	}

	private ViewGroup getMainViewGroup() {
		// The content frame under the window decor; Flurry uses it as the container for fetched
		// and displayed ads.
		return (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
	}

	@Override
	public void onAdClicked(String adSpace) {
	}

	@Override
	public void onAdClosed(String adSpace) {
		// Sent directly instead of through sendCallback, so the engine gets this message with no
		// parameters and no result flag.
		AndroidNDKHelper.SendMessageWithParameters(
				"ShowFlurryInterstitialCallback", null);
	}

	@Override
	public void onAdOpened(String adSpace) {
	}

	@Override
	public void onApplicationExit(String adSpace) {
	}

	@Override
	public void onRenderFailed(String adSpace) {
		// After a render failure a new ad is fetched so a later showAdInterstitial may find one
		// ready; onVideoCompleted and spaceDidFailToReceiveAd do the same.
		FlurryAds.fetchAd(this, FLURRY_INTERSTIAL, getMainViewGroup(),
				FlurryAdSize.FULLSCREEN);
	}

	@Override
	public void onVideoCompleted(String adSpace) {
		FlurryAds.fetchAd(this, FLURRY_INTERSTIAL, getMainViewGroup(),
				FlurryAdSize.FULLSCREEN);
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
		// Every ad offered for any space is allowed.
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		FlurryAds.fetchAd(this, FLURRY_INTERSTIAL, getMainViewGroup(),
				FlurryAdSize.FULLSCREEN);
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {

	}

	@Override
	public void onRendered(String adSpace) {
	}

	public void gameServicesSignIn() {
		// Call on UI Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posting makes the sign-in run on the UI thread whichever thread called
				// gameServicesSignIn; the outcome arrives in onSignInSucceeded or onSignInFailed,
				// and neither notifies the engine.
				beginUserInitiatedSignIn();
			}
		});
	}

	private int signInCount = 0;

	@Override
	public void onSignInFailed() {
		Log.e("Games Services", "failed");
	}

	@Override
	public void onSignInSucceeded() {
		Log.e("Games Services", "Succeed");
			
		// Success
		signInCount = 0;
	}
	
	//////////////
	// Callback //
	//////////////
	
	private void notifyMessage(int ressourceId) {
		// Looks up the string resource and shows it as a long toast through the String overload.
		String message = getString(ressourceId);
		notifyMessage(message);
	}
	
	private void notifyMessage(String message) {
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(this, message, duration);
		toast.show();
	}
	
	/**
	 * Builds the reply to the engine: result "1" or "0", an optional errorMessage, and function
	 * set to the method name plus "Callback", which is also the message name. For example
	 * sendCallback("showLeaderBoard", null, true, null) sends "showLeaderBoardCallback" with
	 * {"result":"1","function":"showLeaderBoardCallback"}. A non-null params map is filled in
	 * place; every caller here passes null.
	 */
	private void sendCallback(String callbackMethod, Map<String, String> params, boolean success, String errorMessage) {
		// Init if needed
		if (params == null) {
			params = new HashMap<String, String>();
		}
		
		// Ajout des params par défaut
		params.put("result", success ? "1" : "0");
		
		// Ajout du message
		if (errorMessage != null) {
			params.put("errorMessage", errorMessage);
		}
		
		// Ajout de la fonction
		params.put("function", callbackMethod + "Callback");
		
		JSONObject jsonParams = new JSONObject(params);
		
		// Envoi du callback
		AndroidNDKHelper.SendMessageWithParameters (callbackMethod + "Callback", jsonParams);
	}
	
	///////////////
	// Callbacks //
	///////////////
	
	public void isUsingGameServices (JSONObject prms)
	{
		// The result is the current sign-in state; no error message is ever sent.
		sendCallback("isUsingGameServices", null, this.isSignedIn(), null);
	}
	
	public void showAchievements (JSONObject prms)
	{
		if (isSignedIn()) {
			// No reply is sent here; it comes from onActivityResult with request code 1002 once
			// the screen closes.
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_CODE_PLAY_SERVICES_SHOW_ACHIEVEMENTS);
		}
		else {
			// The player sees a toast and the engine gets the same text as errorMessage with
			// result "0".
			notifyMessage(R.string.gamehelper_not_logged_in);
			sendCallback("showAchievements", null, false, getString(R.string.gamehelper_not_logged_in));
		}
	}
	
	public void unlockAchievement (JSONObject prms)
	{
		String name = null;
		String error = null;
		
		try
		{
			try {
				name = prms.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Bardadum", "Erreur de recuperation du param 'name' (JSON)");
			}
			
			if (isSignedIn()) {
				// Achievement resources are numbered from 1, the engine counts from 0
				int achievementNb = Integer.parseInt(name) + 1;
				// With name "0" the lookup is for "achievement_1"; an unknown name gives id 0 and
				// getString then throws, while a null or non-numeric name makes parseInt throw,
				// and both are caught below.
				int resId = getResources().getIdentifier("achievement_" + achievementNb, "string", getPackageName());
				String achievementId = getResources().getString(resId);
				
				// Success only means the unlock request was issued; when the player is not signed
				// in nothing is sent, yet the reply still reports success because error stays
				// null.
				Games.Achievements.unlock(getApiClient(), achievementId);
			}
		}
		catch (Exception e) {
			// Any failure above ends here and turns the reply into result "0" with this message.
			error = "Unable to unlock achievement " + name + e;
		}
		
		sendCallback("unlockAchievement", null, error == null, error);
	}
	
	public void showAdInterstitial (JSONObject prms)
	{
		Log.w("Bardadul AD", "Show Ad Interstitial");
		
		// The readiness check follows right after the fetch request; the reply is "1" only when an
		// ad was ready and displayed, otherwise nothing is shown and the engine gets "0".
		FlurryAds.fetchAd(this, FLURRY_INTERSTIAL, getMainViewGroup(), FlurryAdSize.FULLSCREEN);
		boolean isAdReady = FlurryAds.isAdReady(FLURRY_INTERSTIAL);

		if (isAdReady) {
			FlurryAds.displayAd(this, FLURRY_INTERSTIAL, getMainViewGroup());
		}

		sendCallback("showAdInterstitial", null, isAdReady, null);
	}
	
	public void submitScoreLB (JSONObject prms)
	{
		String score = null;
		String world = null;
		String error = null;
		
		try
		{
			try {
				// If "score" is missing both fields stay null, since world is read after it.
				score = prms.getString("score");
				world = prms.getString("world");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Bardadum", "Erreur de recuperation du param 'score' (JSON)");
			}
			
			if (isSignedIn()) {
				// World "2" selects resource "leaderboard_id_world2"; a missing world or unknown
				// id makes getString throw and a non-numeric score makes parseInt throw, both
				// caught below.
				int resId = getResources().getIdentifier("leaderboard_id_world" + world, "string", getPackageName());
				String leaderBoardId = getResources().getString(resId);
				
				// As with achievements, success means the submission was issued; while signed out
				// nothing is sent and the reply still reports success.
				Games.Leaderboards.submitScore(getApiClient(), leaderBoardId, Integer.parseInt(score));
			}
		}
		catch (Exception e) {
			error = "Unable to send score to leaderboard " + score + e;
		}
		
		sendCallback("submitScoreLB", null, error == null, error);
	}
	
	public void showLeaderBoard (JSONObject prms)
	{	
		String world = null;
		try {
			world = prms.getString("world");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Bardadum", "Erreur de recuperation du param 'world' (JSON)");
		}

		if (isSignedIn()) {

			// Same world-to-resource lookup as submitScoreLB; on this path the reply comes later
			// from onActivityResult with request code 1001.
			int resId = getResources().getIdentifier("leaderboard_id_world" + world, "string", getPackageName());
			String leaderBoardId = getResources().getString(resId);

			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderBoardId), REQUEST_CODE_PLAY_SERVICES_SHOW_LEADERBOARDS);
		} else {
			notifyMessage(R.string.gamehelper_not_logged_in);
			sendCallback("showLeaderBoard", null, false, getString(R.string.gamehelper_not_logged_in));
		}
	}

	public void openBrowser(JSONObject prms) {
		String url = null;
		try {
			url = prms.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Bardadum", "Erreur de recuperation du param 'url' (JSON)");
		}
		
		// The reply is always "1" once the view intent has been started.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);

		sendCallback("openBrowser", null, true, null);
	}
	
	public void openRatingPopup(JSONObject prms) {
		
		String message = null;
		String title = "Would you like to rate Bardadum?";
		
		try {
			message = prms.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Bardadum", "Erreur de recuperation du param 'message' (JSON)");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Each button sends one reply, "1" after opening the store page and "0" on Cancel;
		// dismissing the dialog by back or an outside touch runs neither listener, so no reply is
		// sent then.
		builder.setCancelable(true);
		
		builder.setPositiveButton("Rate!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Store listing for this app's own package id.
				String url = "http://play.google.com/store/apps/details?id=" + getPackageName();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				
				sendCallback("openRatingPopup", null, true, null);
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendCallback("openRatingPopup", null, false, null);
			}
		});

		builder.setMessage(message).setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	

	public void buyInApp(JSONObject prms) {
		// The purchase outcome returns to the engine as "buyInAppCallback".
		buyInApp("buyInApp");
	}

	public void showStartPremiumPopup(JSONObject prms) {
		String title = "Hear ye, hear ye!";
		String message = "Welcome to the Lite version of Bardadum: The Kingdom Roads.\n"
				+ "Your quest begins here. Do you want to buy the full puzzle adventure now?\n"
				+ "In that case the King's jester won't bother you anymore.";

		AlertDialog box = new AlertDialog.Builder(this).create();
		box.setMessage(message);
		box.setTitle(title);
		box.setButton(DialogInterface.BUTTON_POSITIVE, "Buy premium", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Passing this method's name routes the purchase outcome to
				// "showStartPremiumPopupCallback" instead of "buyInAppCallback".
				buyInApp("showStartPremiumPopup");
			}
		});

		box.setButton(DialogInterface.BUTTON_NEUTRAL, "Restore purchases", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Restore checks ownership with an inventory query rather than a new purchase; the
				// reply is "1" only when the inventory holds IN_APP_BILLING_ID.
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (result.isFailure()) {
							sendCallback("showStartPremiumPopup", null, false, "In-App inventory failed");
							return;
						}

						// Check is purchased
						if (inv.getPurchase(IN_APP_BILLING_ID) != null) {
							// Purchased
							sendCallback("showStartPremiumPopup", null, true, null);
						} else {
							// Not purchased
							showAlert("Restore purchase error", "You do not own this in-app");
							sendCallback("showStartPremiumPopup", null, false, "You do not own this in-app");
						}
					}
				});
			}
		});

		// Declining sends "0" with no error message, so the engine can tell it apart from a failed
		// restore or purchase.
		box.setButton(DialogInterface.BUTTON_NEGATIVE, "Just try it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Explicit cancel
				sendCallback("showStartPremiumPopup", null, false, null);
			}
		});

		box.show();
	}
	
	public void validExitApp(JSONObject prms) {
		
		String message = "The bard and the knight are sad to see you leaving this great adventure. Never mind you can exit this app by hitting the OK button.";
		String title = "Do you really want to exit Bardadum?";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the choice is reported; nothing here closes the activity.
				sendCallback("validExitApp", null, true, null);
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendCallback("validExitApp", null, false, null);
			}
		});

		builder.setMessage(message).setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void buyInApp(final String methodName) {
		// The result returns through onActivityResult, where mHelper consumes request code 1003
		// and then calls the listener below.
		mHelper.launchPurchaseFlow(this, IN_APP_BILLING_ID, REQUEST_CODE_IN_APP_BILLING_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				if (result.isFailure()) {
					// Response 7: item already owned
					boolean success = result.getResponse() == 7;
					// With response 7 the reply is "1", but errorMessage is still "In-App billing
					// failed".
					sendCallback(methodName, null, success, "In-App billing failed");
					return;
				}

				// SKU match
				if (info.getSku().equals(IN_APP_BILLING_ID)) {
					// Check is owned
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						// A completed purchase is confirmed with an inventory query before success
						// is reported.
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (result.isFailure()) {
								sendCallback(methodName, null, false, "In-App inventory failed");
								return;
							}

							// Check is purchased
							if (inv.getPurchase(IN_APP_BILLING_ID) != null) {
								// Purchased
								sendCallback(methodName, null, true, null);
							} else {
								sendCallback(methodName, null, false, "You do not own this in-app");
								return;
							}
						}
					});
				} else {
					// Unknow SKU
					sendCallback(methodName, null, false, null);
					return;
				}
			}
		});
	}
	

	//////////////
	// Tracking and Analytic
	//////////////
	
	public void sendTagEvent(JSONObject prms) {
		String eventName = null;
		Map<String, String> eventParams = null;
		String timed = null;

		try {
			// "eventName" and "timed" are required; if "timed" is absent the JSONException leaves
			// timed null, so the event is logged untimed and "params" is never read.
			eventName = prms.getString("eventName");
			timed = prms.getString("timed");
			JSONObject params = prms.optJSONObject("params");
			if (params != null) {
				eventParams = jsonObjectToMap(params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Bardadum", "Erreur de recuperation du param 'eventName' (JSON)");
		}

		if (eventParams != null) {
			// Only the exact string "T" marks the event as timed; it is ended later by
			// sendTagEventEnd with the same name.
			FlurryAgent.logEvent(eventName, eventParams, "T".equals(timed));
		}
		else {
			FlurryAgent.logEvent(eventName, "T".equals(timed));
		}
	}

	public void sendTagEventEnd(JSONObject prms) {
		String eventName = null;
		Map<String, String> eventParams = null;

		try {
			eventName = prms.getString("eventName");
			JSONObject params = prms.optJSONObject("params");
			if (params != null) {
				eventParams = jsonObjectToMap(params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Bardadum", "Erreur de recuperation du param 'eventName' (JSON)");
		}

		if (eventParams != null) {
			// Ends the timed event of the same name, attaching the optional "params" values.
			FlurryAgent.endTimedEvent(eventName, eventParams);
		}
		else {
			FlurryAgent.endTimedEvent(eventName);			
		}
	}
	

	/**
	 * Copies each top-level key into a string map; getString turns numbers and booleans into text,
	 * so {"level":3} becomes level="3", and nested objects become their JSON text.
	 */
	private Map<String,String> jsonObjectToMap(JSONObject params) throws JSONException {
		Map<String,String> eventParams = new HashMap<String, String>();
		Iterator<?> iterator = params.keys();
	    while(iterator.hasNext()){
	       String key = (String) iterator.next();
	       String value = params.getString(key);
	       eventParams.put(key, value);
	    }
		return eventParams;
	}
}
