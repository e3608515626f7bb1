/*
 * Drives the game through Start, the same harness used for interactive play, and checks what the
 * game says back. Each test sends engine messages, taps dialog buttons or answers a started
 * screen, then compares the lines that said() builds from the log. Before each test, launch builds
 * the activity with PlayStoreBillingService bound, so billing answers come from that class, while
 * ads and analytics come from the Flurry classes, which only log. Expected strings therefore
 * follow those classes' log formats; some tests also inspect the activity, toasts, dialogs or
 * alarms directly.
 */
package com.talnedor.games.bardadum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BardadumTest {
	private final Start start = new Start();

	@Before
	public void launch() throws Exception {
		start.launch();
	}

	/**
	 * The log is cleared first, so the answer covers only this line and what Start.run settled
	 * after it.
	 */
	private String run(String line) throws Exception {
		ShadowLog.clear();
		start.run(line);
		return said();
	}

	/** What the engine and the stand-ins were told since the log was cleared, one line each. */
	private String said() throws Exception {
		StringBuilder said = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			String[] message = item.msg.split(" ", 2);
			// AndroidNDKHelper logs the method name, a space and the params JSON, so message[1]
			// exists. Each answer is cut down to its result and its errorMessage, which optString
			// leaves empty when absent: showAchievementsCallback with result 1 becomes
			// "showAchievementsCallback 1 ", and the final replace drops the trailing space.
			if (item.tag.equals("AndroidNDKHelper") && !message[1].equals("null")) {
				JSONObject params = new JSONObject(message[1]);
				said.append(message[0] + " " + params.getString("result") + " " + params.optString("errorMessage")).append('\n');
			} else if (item.tag.matches("AndroidNDKHelper|Games|FlurryAgent|FlurryAds|DownloaderService")) {
				said.append(item.msg).append('\n');
			}
		}
		return said.toString().replace(" \n", "\n");
	}

	@Test
	public void launchShowsTheGameAndCloseUndoesIt() throws Exception {
		ViewGroup content = start.activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The mask isolates FLAG_KEEP_SCREEN_ON, which must be set while the game runs and clear
		// again after close.
		assertTrue((start.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ShadowLog.clear();
		start.close();
		assertEquals("session ended", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		assertFalse(lock.isHeld());
		assertEquals(0, start.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void signInTurnsGameServicesOn() throws Exception {
		assertEquals("isUsingGameServicesCallback 0\n", run("isUsingGameServices"));
		run("gameServicesSignIn");
		assertEquals("isUsingGameServicesCallback 1\n", run("isUsingGameServices"));
	}

	@Test
	public void achievementsScreenNeedsSignIn() throws Exception {
		String notSignedIn = start.activity.getString(R.string.gamehelper_not_logged_in);
		assertEquals("showAchievementsCallback 0 " + notSignedIn + "\n", run("showAchievements"));
		assertEquals(notSignedIn, ShadowToast.getTextOfLatestToast());
		run("gameServicesSignIn");
		// Opening the screen says nothing yet; the callback comes only when back delivers the
		// cancelled result for that screen's request code.
		assertEquals("", run("showAchievements"));
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", start.started.getAction());
		assertEquals("showAchievementsCallback 1\n", run("back"));
	}

	@Test
	public void unlockAchievementCountsFromOne() throws Exception {
		run("gameServicesSignIn");
		// Name '0' unlocks achievement-1, and a name that is not a number is refused with an
		// error.
		assertEquals("unlock achievement-1\nunlockAchievementCallback 1\n", run("unlockAchievement {'name':'0'}"));
		assertTrue(run("unlockAchievement {'name':'x'}").startsWith("unlockAchievementCallback 0 Unable to unlock achievement x"));
	}

	@Test
	public void submitScoreGoesToTheWorldsLeaderboard() throws Exception {
		run("gameServicesSignIn");
		assertEquals("submitScore 120 to leaderboard-world-2\nsubmitScoreLBCallback 1\n", run("submitScoreLB {'score':'120','world':'2'}"));
		assertTrue(run("submitScoreLB {'score':'x','world':'2'}").startsWith("submitScoreLBCallback 0 Unable to send score"));
	}

	@Test
	public void leaderboardScreenAnswersWhenClosed() throws Exception {
		run("gameServicesSignIn");
		assertEquals("", run("showLeaderBoard {'world':'2'}"));
		assertEquals("leaderboard-world-2", start.started.getStringExtra("leaderboardId"));
		assertEquals("showLeaderBoardCallback 1\n", run("back"));
	}

	@Test
	public void interstitialIsShownAndItsCloseReported() throws Exception {
		assertEquals("fetch Bardadum Android\nshowAdInterstitialCallback 1\n", run("showAdInterstitial"));
		// Close is the button of FlurryAds' placeholder dialog; the answer that follows carries
		// null params and is therefore kept as it is.
		assertEquals("ShowFlurryInterstitialCallback null\n", run("tap Close"));
	}

	@Test
	public void failedAdsAndFinishedVideosFetchAgain() throws Exception {
		ShadowLog.clear();
		// FlurryAds logs under its tag only in fetchAd, so three logs show that each of these
		// three callbacks fetched again.
		start.activity.spaceDidFailToReceiveAd("space");
		start.activity.onRenderFailed("space");
		start.activity.onVideoCompleted("space");
		assertEquals(3, ShadowLog.getLogsForTag("FlurryAds").size());
	}

	@Test
	public void openBrowserViewsTheUrl() throws Exception {
		assertEquals("openBrowserCallback 1\n", run("openBrowser {'url':'http://example.org'}"));
		assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org")).toUri(0), start.started.toUri(0));
	}

	@Test
	public void ratingPopupAnswersEachButton() throws Exception {
		run("openRatingPopup {'message':'Like it?'}");
		assertEquals("openRatingPopupCallback 1\n", run("tap Rate!"));
		assertEquals("http://play.google.com/store/apps/details?id=com.talnedor.games.bardadum", start.started.getDataString());
		run("openRatingPopup {'message':'Like it?'}");
		assertEquals("openRatingPopupCallback 0\n", run("tap Cancel"));
	}

	@Test
	public void exitPopupAnswersEachButton() throws Exception {
		run("validExitApp");
		assertEquals("validExitAppCallback 1\n", run("tap OK"));
		run("validExitApp");
		assertEquals("validExitAppCallback 0\n", run("tap Cancel"));
	}

	@Test
	public void buyInAppFailsUnpaidAndSucceedsWhenOwned() throws Exception {
		// For an unowned SKU, PlayStoreBillingService returns a buy screen, so nothing is said
		// until back returns RESULT_CANCELED.
		assertEquals("", run("buyInApp"));
		assertEquals("buyInAppCallback 0 In-App billing failed\n", run("back"));
		// For an owned SKU, getBuyIntent answers response 7 with no intent, so the answer comes
		// straight back from buyInApp with no screen.
		start.billing.setOwned(Bardadum.IN_APP_BILLING_ID);
		assertEquals("buyInAppCallback 1 In-App billing failed\n", run("buyInApp"));
	}

	@Test
	public void premiumPopupAnswersEachButton() throws Exception {
		run("showStartPremiumPopup");
		assertEquals("showStartPremiumPopupCallback 0\n", run("tap Just try it"));
		run("showStartPremiumPopup");
		// Restore queries the inventory. The bundle has no RESPONSE_CODE, which reads as 0, and it
		// lists nothing because this test's billing object owns nothing, so the query succeeds and
		// the item is not found.
		assertEquals("showStartPremiumPopupCallback 0 You do not own this in-app\n", run("tap Restore purchases"));
		assertEquals("Restore purchase error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		run("showStartPremiumPopup");
		run("tap Buy premium");
		assertEquals("showStartPremiumPopupCallback 0 In-App billing failed\n", run("back"));
	}

	@Test
	public void billingWithoutTheServiceFails() throws Exception {
		start.close();
		// Rebuilds the activity after the billing binder registration has been set to null;
		// run("") only settles, because Start.run ignores an empty first word.
		shadowOf(start.activity.getApplication()).setComponentNameAndServiceForBindService(null, null);
		start.controller = Robolectric.buildActivity(Bardadum.class).setup();
		start.activity = start.controller.get();
		start.run("");
		assertEquals("buyInAppCallback 0 In-App billing failed\n", run("buyInApp"));
		run("showStartPremiumPopup");
		assertEquals("showStartPremiumPopupCallback 0 In-App inventory failed\n", run("tap Restore purchases"));
	}

	@Test
	public void purchaseWithABadSignatureFails() throws Exception {
		run("buyInApp");
		// The helper's key does not verify this signature, so the purchase JSON is never parsed
		// and the purchase fails.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{'productId':'" + Bardadum.IN_APP_BILLING_ID + "'}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		ShadowLog.clear();
		start.activity.onActivityResult(1003, Activity.RESULT_OK, data);
		assertEquals("buyInAppCallback 0 In-App billing failed\n", said());
	}

	@Test
	public void purchaseResultIsNotTakenForAPlayGamesScreen() throws Exception {
		run("gameServicesSignIn");
		run("buyInApp");
		// The leaderboard's request code replaces the purchase's in Start, so back answers only
		// the leaderboard. The helper, checking the code, ignores that result; the purchase answer
		// comes only from the later result with code 1003.
		run("showLeaderBoard {'world':'1'}");
		assertEquals("showLeaderBoardCallback 1\n", run("back"));
		ShadowLog.clear();
		start.activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
		assertEquals("buyInAppCallback 0 In-App billing failed\n", said());
	}

	@Test
	public void tagEventsAreTimedOnlyForT() throws Exception {
		// Only 'timed':'T' marks the event timed. By FlurryAgent's log format, the second line
		// shows an event logged with no parameters and not timed.
		assertEquals("event level {world=1} timed\n", run("sendTagEvent {'eventName':'level','timed':'T','params':{'world':'1'}}"));
		assertEquals("event level null\n", run("sendTagEvent {'eventName':'level','params':{'world':'1'}}"));
	}

	@Test
	public void tagEventEndEndsTheTimedEvent() throws Exception {
		assertEquals("end level {world=1}\n", run("sendTagEventEnd {'eventName':'level','params':{'world':'1'}}"));
	}

	@Test
	public void lowMemoryWarnsTheEngine() throws Exception {
		assertEquals("memoryWarningCallback 1\n", run("lowmemory"));
	}

	@Test
	public void downloadServiceIsRefusedAndSetsARetryAlarm() throws Exception {
		// Launch has already scheduled an alarm whose operation targets CustomAlarmReceiver, and
		// the first DownloaderService log must report the check as not licensed.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) start.activity.getSystemService(Context.ALARM_SERVICE));
		Intent retry = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(CustomAlarmReceiver.class.getName(), retry.getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("DownloaderService").get(0).msg.startsWith("licence check with key not-a-key and a 20-byte salt: not licensed"));
	}

	@Test
	public void alarmRestartsTheServiceOnlyWhileTheExpansionFileIsMissing() throws Exception {
		assertTrue(run("alarm").contains("not licensed"));
		// With the expansion file present in the OBB directory, the alarm says nothing. The file
		// is deleted afterwards so that later runs start without it.
		File obb = new File(start.activity.getObbDir(), "main.1.com.talnedor.games.bardadum.obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		assertEquals("", run("alarm"));
		obb.delete();
	}
}
