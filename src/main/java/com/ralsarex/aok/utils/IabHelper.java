/*
 * Talks to Play's billing service through a bound IInAppBillingService binder. startSetup binds
 * and, once connected, checks billing support. queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync run their binder calls on a new thread through async. async holds mAsyncOperation,
 * so starting a second operation throws until the first one's result has been posted back to the
 * main thread. A purchase result comes back through the activity's onActivityResult, which must
 * pass it to handleActivityResult. Both owned and new purchases are kept only if their signature
 * verifies under the constructor's public key, and dispose unbinds.
 */
package com.ralsarex.aok.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Google Play in-app billing, API version 3. One async operation runs at a time. */
public class IabHelper {
	/**
	 * -1001 is also what async reports for any exception an operation throws, a
	 * NullPointerException from an unbound mService included, not only a RemoteException.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private final Context mContext;
	private final String mPackage;
	private final String mSignatureBase64;
	/**
	 * Results are posted through this handler, so every listener except the bind-failure one in
	 * startSetup runs on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Null until onServiceConnected, and again after a disconnect or dispose; an operation started
	 * then fails inside async with -1001.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Name of the running operation, null when idle; it is read and written only under this
	 * object's lock.
	 */
	private String mAsyncOperation;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; until a purchase is launched
	 * they are 0 and null, so handleActivityResult returns false.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both go through the application context, so the activity passed in
		// is not held.
		mContext = ctx.getApplicationContext();
		mPackage = ctx.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// API version 3 and type "inapp"; Play's 0 becomes a successful IabResult, and any
				// other code is passed to the listener as a failure.
				async("startSetup", () -> new IabResult(mService.isBillingSupported(3, mPackage, "inapp"), "Setup"), listener::onIabSetupFinished);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// This failure, code 3, is reported at once on the calling thread rather than posted
			// like the other outcomes.
			listener.onIabSetupFinished(new IabResult(3, "No billing service"));
		}
	}

	public void dispose() {
		// A second dispose finds mServiceConn null and does nothing.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}

	/** Runs call off the main thread, then ends the operation and hands its result to done on the main thread. */
	private synchronized void async(String operation, Callable<IabResult> call, Consumer<IabResult> done) {
		// The check and the claim happen under one lock, so two threads cannot both start an
		// operation.
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " runs");
		}
		mAsyncOperation = operation;
		new Thread(() -> {
			IabResult result;
			try {
				result = call.call();
			} catch (Exception e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, operation + ": " + e);
			}
			IabResult ended = result;
			mMainHandler.post(() -> {
				// The operation is ended before done runs, so a listener may start the next
				// operation straight away.
				flagEndAsync();
				done.accept(ended);
			});
		}).start();
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		// The inventory is filled on the worker thread and handed to the listener even when the
		// query fails part way.
		Inventory inv = new Inventory();
		async("queryInventory", () -> queryInventory(inv, querySkuDetails, moreSkus), result -> listener.onQueryInventoryFinished(result, inv));
	}

	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus) throws Exception {
		// Owned purchases come first; product details are fetched only if asked for and this call
		// returned 0, so skus is read only when querySkuDetails is true.
		Bundle owned = mService.getPurchases(3, mPackage, "inapp", null);
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; data != null && i < data.size(); i++) {
			// The signature list is indexed in step with the data list; purchases that fail
			// verification are dropped without error.
			Purchase purchase = verified(data.get(i), signatures.get(i));
			// Keyed by product id, so of two purchases of one id the later one is kept.
			if (purchase != null) inv.mPurchaseMap.put(purchase.getSku(), purchase);
		}
		if (!querySkuDetails || owned.getInt(RESPONSE_CODE) != 0) {
			// The code is getPurchases' own; with querySkuDetails false and Play answering 0 the
			// message reads "Owned items 0".
			return new IabResult(owned.getInt(RESPONSE_CODE), "Owned items");
		}
		Bundle query = new Bundle();
		// All ids go in a single getSkuDetails call.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = mService.getSkuDetails(3, mPackage, "inapp", query);
		List<String> products = details.getStringArrayList("DETAILS_LIST");
		for (int i = 0; products != null && i < products.size(); i++) {
			SkuDetails skuDetails = new SkuDetails(products.get(i));
			inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
		}
		return new IabResult(details.getInt(RESPONSE_CODE), "Products");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Stored before the async call, so handleActivityResult can match the result to this flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent[] buyIntent = new PendingIntent[1];
		async("launchPurchaseFlow", () -> {
			Bundle buy = mService.getBuyIntent(3, mPackage, sku, "inapp", extraData);
			// The array carries the pending intent from the worker thread to the main-thread
			// callback; it is read only on success.
			buyIntent[0] = buy.getParcelable("BUY_INTENT");
			return new IabResult(buy.getInt(RESPONSE_CODE), "Buying " + sku);
		}, result -> {
			try {
				if (result.isSuccess()) {
					// On success the listener is not called here; it is called later from
					// handleActivityResult. A 0 response without BUY_INTENT lands in the catch as
					// -1004.
					act.startIntentSenderForResult(buyIntent[0].getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (Exception e) {
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Buy intent: " + e);
			}
			listener.onIabPurchaseFinished(result, null);
		});
	}

	/** Whether requestCode is the purchase flow's; if so, its verified purchase goes to the listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is never cleared, so each later result with the same request code is
		// handled again.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		// A cancelled or failed activity counts as 1, and a missing Intent as -1002. Otherwise
		// RESPONSE_CODE is read, and an Intent without it counts as 0.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		Purchase purchase = null;
		if (response == 0) {
			// A signature mismatch or unparsable data both give null here, which is reported as
			// -1003.
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) response = IABHELPER_VERIFICATION_FAILED;
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Consumes by purchase token; Play's integer answer becomes the result code.
		async("consume", () -> new IabResult(mService.consumePurchase(3, mPackage, purchase.getToken()), "Consume"),
				result -> listener.onConsumeFinished(purchase, result));
	}

	/** The purchase if its SHA1withRSA signature verifies under the public key; else null. */
	private Purchase verified(String purchaseData, String signature) {
		// Any failure inside, from key decoding and null arguments to bad Base64 or unparsable
		// JSON, is caught and yields null. The key is decoded afresh on every call.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(purchaseData);
		} catch (Exception e) {
			if (mDebugLog) Log.d("IabHelper", "Purchase not verified: " + e);
		}
		return null;
	}
}
