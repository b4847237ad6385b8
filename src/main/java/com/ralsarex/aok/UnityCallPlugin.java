/*
 * Thin bridge that the Unity side calls: payment methods forward to the shared AokPayment
 * instance, while the OS version and SIM country code are read directly from Android. InitPayment
 * must run before the product query so the helper exists when setup starts.
 */
package com.ralsarex.aok;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralsarex.aok.payment.AokPayment;

public class UnityCallPlugin {
	
	//获取商品信息
	public void getServerProductIds(String[] productIds){
		AokPayment.getInstance().getProductIds(productIds);
	}
	
	//交易完成通知
	public void transitionFinish(){
		AokPayment.getInstance().transitionFinish();
	}
	
	//购买商品
	public void buyProduct(String sku, String verifyCode){
		AokPayment.getInstance().purchaseProduct(sku,verifyCode);
	}
	
	//获取手机系统版本
	public String getOsVersion(){
		return Build.VERSION.RELEASE;
	}
	
	//获取国家编码
	public String getCountryCode(Activity act){
		String countryId="";
		try{
			TelephonyManager manager=(TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
			// Stays the empty string if the service lookup or the call throws, so callers never
			// get an exception from here.
			countryId=manager.getSimCountryIso();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return countryId;
	}
	
	//支付初始化
	public void InitPayment(boolean isDebug){
		AokPayment.getInstance().InitPayment(0);
	}
}
