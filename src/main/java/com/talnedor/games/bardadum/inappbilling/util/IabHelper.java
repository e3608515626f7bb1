/*
 * Binds to Play's billing service, checks that API 3 in-app billing is supported, then launches
 * purchase screens and lists owned items. Each purchase's RSA signature is checked before the
 * purchase is passed on. startSetup must succeed before launchPurchaseFlow or queryInventoryAsync
 * do any work, because both read mSetupDone and mService, which the service connection sets. A
 * purchase takes two calls: launchPurchaseFlow remembers the request code and listener, and the
 * host activity must then pass its result to handleActivityResult, which verifies the data and
 * reports once. dispose unbinds and forgets any pending listener.
 */
package com.talnedor.games.bardadum.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, purchases and the inventory. Every
 * purchase is checked against the base64 RSA public key given to the constructor.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_ERROR = -1000;

	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	private boolean mSetupDone;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code and listener of the purchase flow in progress; a null listener means none
	 * is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper does not hold on to the caller's
		// activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, purchases and inventory queries report the helper as not set
				// up.
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starting from code 3 means a binder that yields no interface fails setup instead
				// of throwing.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// Only response 0 counts as set up; code 3 or IABHELPER_ERROR leaves mSetupDone
				// false and hands that code to the listener.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding is refused, no connection callback will come, so the listener is told here.
		// The connection is dropped so that dispose does not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mSetupDone = false;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "IAB helper is not set up."), null);
			return;
		}
		try {
			// The developer payload is empty. A bundle without RESPONSE_CODE reads as 0 through
			// Bundle.getInt's default, which counts as success.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// These are stored only once a buy intent exists, so a flow that failed before launch
			// leaves nothing for handleActivityResult to match.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logDebug("Launching buy intent for " + sku);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent."), null);
		}
	}

	/**
	 * Answers true, and reports to the purchase listener, only for the result of the purchase flow
	 * that this helper launched.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A result with another request code, or one that arrives with no purchase pending, is
		// left for the caller to handle.
		if (listener == null || requestCode != mRequestCode) {
			return false;
		}
		// The listener is cleared before the callback, so this flow reports only once, and a new
		// flow started inside the callback keeps its own listener.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_ERROR, "Purchase not completed, result code " + resultCode);
		} else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// The JSON is parsed only after the signature verifies; a null data or signature
				// string makes verifyPurchase answer false.
				if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_ERROR, "Signature verification failed.");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The query itself runs on the calling thread; only the listener call is posted to the main
	 * looper, so it runs after this method returns.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		IabResult result = new IabResult(IABHELPER_ERROR, "IAB helper is not set up.");
		try {
			if (mSetupDone) {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh");
				List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Items are read only while the response is success. An item whose signature fails
				// is skipped without changing the result. Unparsable JSON turns the whole result
				// into an error, but purchases added before it stay in the inventory.
				for (int i = 0; result.isSuccess() && i < purchases.size(); i++) {
					if (verifyPurchase(purchases.get(i), signatures.get(i))) {
						inv.addPurchase(new Purchase(purchases.get(i)));
					}
				}
			}
		} catch (RemoteException | JSONException e) {
			result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
		}
		final IabResult finalResult = result;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	/**
	 * Decodes the key and the signature from base64 and checks an SHA1withRSA signature over the
	 * data's UTF-8 bytes. Any exception, for example from a null argument, bad base64 or a
	 * malformed key, gives false.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
