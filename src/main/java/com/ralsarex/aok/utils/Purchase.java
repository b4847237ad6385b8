/*
 * Parses the purchase JSON once, in the constructor, which throws JSONException on malformed data.
 * The getters use optString, so a missing field gives an empty string rather than an error.
 */
package com.ralsarex.aok.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A verified purchase, from Google Play's INAPP_PURCHASE_DATA. */
public class Purchase {
	private final JSONObject mJson;

	Purchase(String purchaseData) throws JSONException {
		mJson = new JSONObject(purchaseData);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String getOrderId() {
		return mJson.optString("orderId");
	}
}
