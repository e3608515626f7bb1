package com.talnedor.games.bardadum.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON data, once its signature is verified.
 */
public class Purchase {
	private final String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
