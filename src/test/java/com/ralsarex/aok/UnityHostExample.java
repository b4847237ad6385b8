package com.ralsarex.aok;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.ralsarex.aok.utils.*;
import com.zs.taporno.util.NativeUtil;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Does Unity's part: calls the plug-in as Unity's scripts would, with Play's billing stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** Drives the main looper until answered, or ten seconds have passed. */
	public static void await(BooleanSupplier answered) {
		// Polling and idling the paused main looper runs tasks that IabHelper posted through its
		// handler.
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		// After ten seconds the loop just returns without failing, and the caller's assertions
		// report the timeout.
		while (!answered.getAsBoolean() && System.currentTimeMillis() < end) {
			looper.poll(100);
			looper.idle();
		}
	}

	/** What Unity has been sent, a line a message. */
	public static String unity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
	}

	/** Hands play to the next bindService, as Android would hand Play. */
	public static void bind(PlayBillingStandIn play) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("Play", "Billing"), play);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		bind(new PlayBillingStandIn());
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		var activity = controller.get();
		UnityCallPlugin plugin = new UnityCallPlugin();
		plugin.InitPayment(true);
		// A run can choose ids with -Dskus=a,b; otherwise only coins_100 is queried.
		plugin.getServerProductIds(System.getProperty("skus", "coins_100").split(","));
		await(() -> unity().contains(".productsReceived("));
		plugin.buyProduct(System.getProperty("buy", "coins_100"), "payload");
		await(() -> unity().contains(".productPurchaseFailed("));
		plugin.transitionFinish();
		ClipboardTools.copyTextToClipboard(activity, System.getProperty("clip", "hello"));
		System.out.println("getOsVersion: " + plugin.getOsVersion() + "\ngetCountryCode: " + plugin.getCountryCode(activity)
				+ "\ngetMobileId: " + new MobileIdUtil().getMobileId(activity) + "\ngetChannelId: " + NativeUtil.getInstance().getChannelId()
				+ "\nadCanShow: " + NativeUtil.getInstance().adCanShow() + "\nclipboard: " + ClipboardTools.getTextFromClipboard());
		NativeUtil.getInstance().sendUnityMessage("GameManager", "OnNative", "done");
		// Destroying the activity calls MainActivity.onDestroy, which runs AokPayment's Destory.
		controller.destroy();
	}
}
