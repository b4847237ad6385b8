/*
 * Joins IMEI, serial and MAC with no separator into one device id string.
 */
package com.ralsarex.aok.utils;

import android.content.Context;

public class MobileIdUtil {
	
	public String getMobileId(Context context){
		StringBuilder sb=new StringBuilder();
		DevicesUtil du=new DevicesUtil();
		sb.append(du.getIMEI(context)).append(du.getSerial()).append(du.getMacAddress(context));
		return sb.toString();
	}
}
