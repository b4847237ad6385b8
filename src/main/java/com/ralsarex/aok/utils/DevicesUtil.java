/*
 * Reads hardware identifiers (telephony device id, build serial, Wi-Fi MAC address); the two
 * Context-based reads return the empty string if the service call throws.
 */
package com.ralsarex.aok.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DevicesUtil {
	
	public String getIMEI(Context context){
		String ret="";
		try{
			TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ret=telephonyManager.getDeviceId();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getSerial(){
		return Build.SERIAL;
	}
	
	public String getMacAddress(Context context){
		String ret="";
		try{
			WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ret=wifiManager.getConnectionInfo().getMacAddress();
			// Turns a value such as "0A:1B:2C" into "0a1b2c".
			if(!ret.equals("")){
				ret=ret.replace(":", "");
				ret=ret.toLowerCase();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
