// Stand-in for the Play Store's billing service: billing is supported and nothing is paid for;
// only a test may mark a SKU owned, and its purchase then carries a signature that no key verifies.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private String mOwnedSku;

	public PlayStoreBillingService(Context context) {
		mContext = context;
	}

	public void setOwned(String sku) {
		mOwnedSku = sku;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (sku.equals(mOwnedSku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (mOwnedSku != null) {
			data.add("{\"productId\":\"" + mOwnedSku + "\",\"packageName\":\"" + packageName + "\"}");
			signatures.add("unsigned");
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
