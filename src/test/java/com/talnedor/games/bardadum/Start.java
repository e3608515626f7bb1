/*
 * Runs the game's activity under Robolectric, either interactively through main and play, or as
 * the harness of BardadumTest, which calls launch, run and close directly. launch binds
 * PlayStoreBillingService and adds external storage before building the activity. run turns one
 * input line into an engine message, a dialog tap, a back press, a low-memory call or fired
 * alarms. settle then drains the main looper, runs started services and records what appeared,
 * including the request code that back will answer.
 */
package com.talnedor.games.bardadum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.PlayStoreBillingService;
import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game the way its host would, under Robolectric: the billing stand-in serves the Play
 * Store's billing service and the device has shared storage; then each line of standard input is an
 * engine message ("method {json}"), "tap label", "back", "lowmemory" or "alarm".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// JUnitCore runs play as a test, so the Robolectric runner sets up the Android environment
		// first.
		JUnitCore.main(Start.class.getName());
	}

	ActivityController<Bardadum> controller;
	Bardadum activity;
	PlayStoreBillingService billing = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
	Intent started;
	private Toast shownToast;
	private Dialog shownDialog;
	private ShadowActivity.IntentSenderRequest shownPurchase;
	private int pendingRequestCode = -1;

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		launch();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				run(line.trim());
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		close();
	}

	void launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard");
		// This is registered before the activity is built, so any bind the activity makes while
		// being created reaches PlayStoreBillingService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Bardadum.class, launcher).setup();
		activity = controller.get();
		settle();
	}

	void close() throws ClassNotFoundException {
		controller.pause().stop().destroy();
		settle();
	}

	void run(String line) throws Exception {
		String[] words = line.split(" ", 2);
		if (words[0].equals("tap")) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// BUTTON_NEUTRAL to BUTTON_POSITIVE are -3 to -1, so all three buttons are checked,
			// and each one whose label matches is clicked.
			for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().toString().equals(words[1])) {
					button.performClick();
				}
			}
		} else if (words[0].equals("back")) {
			// The code is used once and reset to -1, so a second back without a new screen sends
			// -1.
			int requestCode = pendingRequestCode;
			pendingRequestCode = -1;
			activity.onActivityResult(requestCode, Bardadum.RESULT_CANCELED, null);
		} else if (words[0].equals("lowmemory")) {
			activity.onLowMemory();
		} else if (words[0].equals("alarm")) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
			// Alarms are fired from a copy, since a receiver may schedule or cancel alarms while
			// the list is being walked.
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
				alarms.fireAlarm(alarm);
			}
		} else if (!words[0].isEmpty()) {
			// The JSON, when present, is everything after the first space.
			AndroidNDKHelper.RecieveCppMessage(words[0], words.length > 1 ? new JSONObject(words[1]) : null);
		}
		settle();
	}

	private void settle() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric records started services without running them, so each one that names a
		// component is created and given one start command.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			if (service.getComponent() != null) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
			shownDialog = dialog;
			String buttons = "";
			for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
				Button button = ((AlertDialog) dialog).getButton(which);
				buttons += button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : "";
			}
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() + buttons);
		}
		ShadowActivity screen = shadowOf(activity);
		// This runs before the intent-sender check, so a buy screen that is new in the same settle
		// takes over pendingRequestCode.
		ShadowActivity.IntentForResult forResult = screen.getNextStartedActivityForResult();
		if (forResult != null) {
			pendingRequestCode = forResult.requestCode;
		}
		// The update step runs after each print, so started ends as the last activity started.
		for (Intent next; (next = screen.getNextStartedActivity()) != null; started = next) {
			System.out.println("activity started: " + next);
		}
		// Requests are compared by identity, so only a request not seen before sets the pending
		// code.
		if (screen.getLastIntentSenderRequest() != shownPurchase) {
			shownPurchase = screen.getLastIntentSenderRequest();
			pendingRequestCode = shownPurchase.requestCode;
		}
	}
}
