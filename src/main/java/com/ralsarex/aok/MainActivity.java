/*
 * Ties the Unity activity's lifecycle to the payment singleton and the clipboard helper. On
 * creation, AokPayment is given this activity and ClipboardTools the clipboard service. Every
 * activity result is forwarded to AokPayment, and AokPayment's Destory runs before the activity
 * itself is destroyed.
 */
package com.ralsarex.aok;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

import com.ralsarex.aok.payment.AokPayment;
import com.ralsarex.aok.utils.ClipboardTools;
import com.unity3d.player.UnityPlayerActivity;

/** The activity that the Unity build launches. */
public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AokPayment.getInstance().mActivity = this;
		ClipboardTools.clipboard = getSystemService(ClipboardManager.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AokPayment.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		AokPayment.getInstance().Destory();
		super.onDestroy();
	}
}
