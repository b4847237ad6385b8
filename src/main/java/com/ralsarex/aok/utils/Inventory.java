/*
 * IabHelper.queryInventory fills both maps on its worker thread, and a lookup of an id that is not
 * present gives null.
 */
package com.ralsarex.aok.utils;

import java.util.HashMap;
import java.util.Map;

/** Products' details and purchases still owned, by product id. */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
