// Stand-in for Unity's player: it logs what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Nothing reaches a game object, unlike Unity's UnitySendMessage.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
