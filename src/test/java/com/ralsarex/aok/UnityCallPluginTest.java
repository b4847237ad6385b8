package com.ralsarex.aok;

import static com.ralsarex.aok.UnityHostExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.ralsarex.aok.payment.AokPayment;
import com.ralsarex.aok.utils.*;
import com.zs.taporno.util.NativeUtil;

import java.security.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityCallPluginTest {

	/** Play answering paid, for tests alone, signing with a test key. */
	static class PaidPlay extends PlayBillingStandIn {
		final KeyPair keys;

		PaidPlay() throws Exception {
			// A fresh key pair per instance, so its purchases verify only under this public key
			// and fail under the plugin's.
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}

		Intent purchase() throws Exception {
			// The returned Intent has no RESPONSE_CODE extra, so handleActivityResult reads 0 and
			// goes on to verify the signature over exactly this string.
			String data = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token\"}";
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return new Intent().putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), 0));
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = answer(0);
			// A real PendingIntent lets startIntentSenderForResult succeed, and Robolectric
			// records the request that awaitBuyIntent waits for.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 0;
		}
	}

	private final UnityCallPlugin plugin = new UnityCallPlugin();
	private final List<Object> heard = new ArrayList<>();
	private Activity activity;

	@Before
	public void start() {
		bind(new PlayBillingStandIn());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugin.InitPayment(false);
	}

	@After
	public void resetPayment() {
		// Without this reset, the next test's AokPayment would still hold this test's activity and
		// state.
		ReflectionHelpers.setStaticField(AokPayment.class, "instance", null);
	}

	private void query(String... skus) {
		plugin.getServerProductIds(skus);
		await(() -> unity().contains(".productsReceived("));
	}

	private void awaitBuyIntent() {
		await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
	}

	@Test
	public void productsReceivedInQueriesOfTwentyWithoutUnknownIds() {
		String[] skus = new String[21];
		Arrays.fill(skus, "unknown");
		skus[0] = "coins_100";
		skus[20] = "coins_500";
		query(skus);
		assertTrue(unity().contains("\"sku\":\"coins_100\""));
		// The price symbol follows SkuDetails.getPriceSymbol: "HK$38.00" gives "HK$".
		assertTrue(unity().contains("\"priceSymbol\":\"HK$\",\"price\":\"HK$38.00\""));
		assertFalse(unity().contains("unknown"));
	}

	@Test
	public void buyBeforeSetupFails() {
		plugin.buyProduct("coins_100", "payload");
		// assertEquals on the whole log means this failure is the only message sent to Unity, and
		// it arrives without any waiting.
		assertEquals("StoreKitManager.productPurchaseFailed(not Support )", unity());
	}

	@Test
	public void unpaidBuyFails() {
		query("coins_100");
		plugin.buyProduct("coins_100", "payload");
		await(() -> unity().contains(".productPurchaseFailed("));
		assertTrue(unity().endsWith("productPurchaseFailed(google server response code is 1)"));
	}

	@Test
	public void paidBuyFailsVerificationUnderPlaceholderKey() throws Exception {
		PaidPlay play = new PaidPlay();
		bind(play);
		query("coins_100");
		plugin.buyProduct("coins_100", "payload");
		awaitBuyIntent();
		// The recorded request code is fed back to MainActivity, which forwards it to AokPayment.
		// Verification then fails, giving -1003.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, play.purchase());
		assertTrue(unity().endsWith("productPurchaseFailed(google server response code is -1003)"));
	}

	@Test
	public void forgedPurchaseIsRefusedAndGenuineOneReachesListenerAndConsumes() throws Exception {
		PaidPlay play = new PaidPlay();
		bind(play);
		// Built with PaidPlay's own public key, so its genuine signatures verify.
		IabHelper helper = new IabHelper(activity, Base64.encodeToString(play.keys.getPublic().getEncoded(), 0));
		// heard[0] is the setup result; purchase results follow at indices 1 and 2, and the
		// consume result at 3.
		helper.startSetup(heard::add);
		await(() -> !heard.isEmpty());
		helper.launchPurchaseFlow(activity, "coins_100", 7, (result, info) -> heard.add(info), "payload");
		awaitBuyIntent();
		// The data is swapped for "{}" while the signature still covers the original data, so
		// verification fails and heard[1] is null.
		helper.handleActivityResult(7, Activity.RESULT_OK, play.purchase().putExtra("INAPP_PURCHASE_DATA", "{}"));
		// The same request code 7 is accepted again, since the listener is never cleared, and
		// heard[2] becomes the verified Purchase.
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, play.purchase()));
		assertNull(heard.get(1));
		helper.consumeAsync((Purchase) heard.get(2), (purchase, result) -> heard.add(result));
		await(() -> heard.size() == 4);
		assertTrue(((IabResult) heard.get(3)).isSuccess());
	}

	@Test(expected = IllegalStateException.class)
	public void secondAsyncOperationIsRefused() {
		IabHelper helper = new IabHelper(activity, "");
		helper.queryInventoryAsync(false, null, (result, inv) -> { });
		// The first query is still marked running: its end is posted to the main looper, which
		// this test never drives, so the second call throws.
		helper.queryInventoryAsync(false, null, (result, inv) -> { });
	}

	@Test
	public void clipboardGivesBackTheCopiedText() throws Exception {
		activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
		// This read works only because MainActivity.onCreate gave ClipboardTools the clipboard
		// service.
		assertEquals("copied", ClipboardTools.getTextFromClipboard());
		ClipboardTools.copyTextToClipboard(activity, "invite-42");
		assertEquals("invite-42", ClipboardTools.getTextFromClipboard());
	}

	@Test
	public void mobileIdJoinsImeiSerialAndMac() {
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M123");
		shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("AC:5F:3E:0B:9C:D1");
		// The expected id is the IMEI, then the serial, then the MAC in lower case without colons:
		// "356938035643809" + "R58M123" + "ac5f3e0b9cd1".
		assertEquals("356938035643809R58M123ac5f3e0b9cd1", new MobileIdUtil().getMobileId(activity));
	}

	@Test
	public void countryCodeIsTheSimCountry() {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("hk");
		assertEquals("hk", plugin.getCountryCode(activity));
	}

	@Test
	public void sendUnityMessageReachesUnity() {
		NativeUtil.getInstance().sendUnityMessage("GameManager", "OnAdClosed", "reward");
		assertEquals("GameManager.OnAdClosed(reward)", unity());
	}
}
