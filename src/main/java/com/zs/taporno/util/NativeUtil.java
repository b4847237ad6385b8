/*
 * Provides one shared instance that reports a fixed channel id, answers ad queries with logging
 * only, and forwards string messages to Unity GameObjects through UnityPlayer.
 */
package com.zs.taporno.util;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeUtil {
    private static NativeUtil sInstance;

    public static NativeUtil getInstance() {

        // The outer check skips locking once the instance exists, and the inner check keeps a
        // thread that waited on the lock from creating a second instance.
        if (sInstance == null) {
            synchronized (NativeUtil.class) {
                if (null == sInstance)
                    sInstance = new NativeUtil();
            }
        }
        return sInstance;
    }

    public String getChannelId() {
        return "AndroidGp";
    }

    public void prepareAd(int mode) {
    }

    public boolean adCanShow() {
        boolean canShow = false;
        Log.e("tapdev", "canShow" + canShow);
        return canShow;
    }

    public void showAd() {
        Log.e("tapdev", "showAd");
    }

    /**
     * Unity invokes the method named methodName on the GameObject named objName, passing args as its one
     * string parameter.
     */
    public void sendUnityMessage(String objName, String methodName, String args) {
        UnityPlayer.UnitySendMessage(objName, methodName, args);
    }
}
