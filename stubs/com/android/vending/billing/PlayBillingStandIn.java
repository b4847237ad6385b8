// Stand-in for Play's billing service, answering unpaid: products from catalogue.json, nothing owned, bought or consumed.
package com.android.vending.billing;

import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final JSONObject catalogue;

	public PlayBillingStandIn() {
		try (InputStream in = PlayBillingStandIn.class.getResourceAsStream("catalogue.json")) {
			catalogue = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.has(sku)) details.add(catalogue.optString(sku));
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// No BUY_INTENT is returned. Known ids answer 1 (user cancelled) and unknown ids 4
		// (unavailable), where Play would return a buy intent.
		return answer(catalogue.has(sku) ? 1 : 4);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return answer(0);
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
