/*
 * Holds one DETAILS_LIST entry as parsed JSON, and every getter gives an empty string for a
 * missing field. Malformed JSON throws in the constructor, which fails IabHelper's inventory query
 * with -1001.
 */
package com.ralsarex.aok.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, from Google Play's DETAILS_LIST. */
public class SkuDetails {
	private final JSONObject mJson;

	SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	String getSku() {
		return mJson.optString("productId");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	/** The sign in the price, such as "$" in "$0.99": the price less its digits, separators and spaces. */
	public String getPriceSymbol() {
		// For "HK$38.00" the digits and the dot are removed, leaving "HK$". \p{Z} also strips
		// Unicode space separators such as no-break spaces.
		return getPrice().replaceAll("[\\d.,\\p{Z}]", "");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
