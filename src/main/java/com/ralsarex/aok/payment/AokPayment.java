/*
 * Lazily created singleton that drives in-app billing through IabHelper and reports back to the
 * Unity object "StoreKitManager". mActivity must be assigned before InitPayment, which builds the
 * helper on the UI thread. getProductIds then starts setup, and a successful setup splits the ids
 * into batches of at most MAX_SKUS_PER_QUERY. Each inventory reply stores SKU details in skuArray
 * and unconsumed purchases in undoneOrderList, then requests the next batch. After the last batch
 * the product list and any pending purchases go to Unity. purchaseProduct and transitionFinish
 * handle buying and consuming, sharing the last purchase through currentPurchaseInfo.
 */
package com.ralsarex.aok.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralsarex.aok.utils.IabHelper;
import com.ralsarex.aok.utils.IabResult;
import com.ralsarex.aok.utils.Inventory;
import com.ralsarex.aok.utils.Purchase;
import com.ralsarex.aok.utils.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AokPayment{
	
	static final int MAX_SKUS_PER_QUERY = 20;
	private static AokPayment instance = null;
	private IabHelper mHelper;
	static final int RC_REQUEST = 10001; //  request code
	public Activity mActivity;
	private String[] productIds = null;
	/**
	 * Worked out once setup succeeds and compared with queryResultTime to know when the last batch
	 * has replied.
	 */
	private int queryTime = 0;   //需要向server询问的次数
	private int queryResultTime = 0;  //server回复了几次
	private JSONArray skuArray;  //商品信息
	/**
	 * Replaced on every batch; the inventory listener reads it to know which ids that reply
	 * covers, so only one query may be in flight.
	 */
	List<String> skuList; //当前批次查询的商品
	boolean isSetUp;   //是否联系了google server
	private String currentPurchaseSKU = "";  //当前购买的商品编码
	/**
	 * Holds only one purchase, so transitionFinish can consume only the purchase recorded here
	 * most recently.
	 */
	private Purchase currentPurchaseInfo = null;  //用来保存上一次购买成功的商品信息
	private boolean queryFlag = true;
	private List<Purchase> undoneOrderList = null;  //想要存储还有几个订单没处理完，处理无感知的
	/**
	 * Index of the next id not yet sent; loopSkuQuery resumes from here on each call.
	 */
	private int position = 0;  //获取商品时候角标自增

    public static AokPayment getInstance() {
        if (instance == null) {
            instance = new AokPayment();
        }
        return instance;
    }
    
    public void InitPayment(int isDebug){
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String tempBase64EncodePublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
				mHelper = new IabHelper(mActivity, tempBase64EncodePublicKey);
				mHelper.enableDebugLogging(false);
			}
    	});
    }
    
    public void Destory(){
    	if (mHelper != null){
    		 mHelper.dispose();
    	}
	    mHelper = null;
    }
    
	public void getProductIds(String[] ids) { 
		Log.d("aok", String.valueOf(ids.length));
		// Runs only on the first call; later calls are ignored until productIds is cleared, and
		// nothing here clears it.
		if(productIds == null) {
			productIds = ids;
			undoneOrderList = new ArrayList<Purchase>();
			position = 0;
			skuArray=new JSONArray();
			startHelper();
		}
	}
	
	public void transitionFinish() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mHelper != null && currentPurchaseInfo != null) {
					mHelper.consumeAsync(currentPurchaseInfo, mConsumeFinishedListener); 
					 
				} else {
					Log.d("aok","consume is fail...");
				}
			}
		});
	}
	
	public void startHelper() {
		// If InitPayment has not yet built the helper, setup never starts and no product list is
		// ever sent.
		if(mHelper != null) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						 try{
							if (result == null) {
								Log.d("aok", "start result is null or response not eq ok");
							} else if (result.isSuccess() && mHelper != null) {
								isSetUp = true;
								// Ceiling division, e.g. 45 ids gives 45/20 = 2 with remainder 5,
								// so queryTime becomes 3.
								queryTime = productIds.length/MAX_SKUS_PER_QUERY;
								if(productIds.length % MAX_SKUS_PER_QUERY != 0) {
									queryTime = queryTime + 1;
								}
								
								loopSkuQuery();  
							} 
							else {
								if(!result.isSuccess()) {
									Log.d("aok", "start helper is fail....." + result.getMessage());
								} else if(mHelper == null) {
									Log.d("aok", "start mHelper is null");
								}
				
							}
						}catch(Exception e){
							Log.d("aok", "sonIabSetupFinished Exception");
						}
				}
			});
		}
	}
	
	private void loopSkuQuery(){
	
		skuList = new ArrayList<String>();
		while(position < productIds.length){
			skuList.add(productIds[position]);	        	
			// Sends once the batch is full or the last id is added; for 45 ids the batches are
			// indexes 0-19, 20-39 and 40-44.
			if (skuList.size() >= MAX_SKUS_PER_QUERY || position + 1 >= productIds.length ){					           
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener );
				// Advanced before the break so the next call starts after the id just sent instead
				// of resending it.
				position++;
				break;
			}
			position++;
		}
	}

	/**
	 * 购买商品
	 * @param sku 商品编码
	 * @param verifyCode 用来一次处理消息
	 */
	public void purchaseProduct(String sku, final String verifyCode) {
		if(mHelper !=null){
			mHelper.flagEndAsync();
		}
		
		// Setup not finished or failed, so the purchase is rejected at once and Unity is told.
		if(!isSetUp){
			Log.d("aok","isSetup "+isSetUp);
			UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "not Support ");
		}else{
			currentPurchaseSKU = sku;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHelper.launchPurchaseFlow(mActivity, currentPurchaseSKU, RC_REQUEST,mPurchaseFinishedListener, verifyCode);
				}
			});
		}
	}
	
	/**
	 * The hosting activity must forward its results here, or the helper never learns how the
	 * purchase screen ended.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if(mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data); 
		}
	}
	
    //查询商品信息监听函数
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener  = new IabHelper.QueryInventoryFinishedListener(){
		public void onQueryInventoryFinished(IabResult result,
			Inventory inv) {
			if(mHelper != null) {
				// Counted even when the reply is null or failed, so the batch loop still advances
				// and ends.
				queryResultTime ++ ;
				
				Log.d("aok","query times."+ queryResultTime);
				
				if(result == null || inv == null) {
					Log.d("aok","query result or inv is null....");
					if(result == null) {
						Log.d("aok","query result is null....");
					}
					if(inv == null) {
						Log.d("aok","query inv is null....");
					}		
			        
				} else {
					if(result.isSuccess()) {
						for(String sku : skuList)  {
							SkuDetails skuDetail = inv.getSkuDetails(sku);
							if(skuDetail != null){
							   String currencySymbol = Currency.getInstance(skuDetail.getPriceCurrencyCode()).getSymbol();
							   try{
								    JSONObject obj = new JSONObject();
							   		obj.put("priceSymbol", skuDetail.getPriceSymbol());
							   		obj.put("price", skuDetail.getPrice());
							   		obj.put("desc", skuDetail.getDescription());
							   		obj.put("title", skuDetail.getTitle());
							   		obj.put("currencyCode", skuDetail.getPriceCurrencyCode());
							   		obj.put("currencySymbol", currencySymbol);
							   		obj.put("sku", sku);
							   		skuArray.put(obj);
							   }catch(Exception e){
								   Log.d("aok","sku detail json error="+e.getMessage());
							   }
							}else{
								Log.d("aok","sku detail is null=="+sku);
							}
						}
						
						
					    // Purchases still owned for these SKUs are kept so they can be confirmed
					    // after the product list is sent.
					    for(String sku : skuList)  {
					        Purchase tempPurchase = inv.getPurchase(sku); //获取购买记录  
					        if(tempPurchase != null) {
						    	undoneOrderList.add(tempPurchase);
						    }
						}
					} else {
						Log.d("aok","query inventory is fail code...."+result.getResponse());
					}
				}
			} else {
				Log.d("aok","queryInventory finish listener help is null...");
			}
		    
		    if(queryResultTime < queryTime) {
		    	loopSkuQuery();
		    }else{
		    	// If no SKU details arrived at all, neither the product list nor the pending
		    	// purchases are reported.
		    	if(skuArray.length() >0 && queryResultTime == queryTime )
		    	{
		    		UnityPlayer.UnitySendMessage("StoreKitManager", "productsReceived", skuArray.toString());
				    if(!undoneOrderList.isEmpty()) {
				    	for(Purchase tempPurchase : undoneOrderList) {
				        	// Each pending purchase overwrites this field, so only the last one in
				        	// the list is left for transitionFinish to consume.
				        	currentPurchaseInfo = tempPurchase;
				        	Log.d("aok", "continue purchase===");
					        try {
					        	JSONObject obj = new JSONObject();
					        	obj.put("token", tempPurchase.getToken());
					        	obj.put("sku", tempPurchase.getSku());
					        	obj.put("orderId", tempPurchase.getOrderId());
								UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseAwaitingConfirmation", obj.toString());
							} catch (Exception e) {
							    e.printStackTrace();
							}
					    }     
					
				    } 
			    }
		    }
		}
	};
  
   //购买商品监听函数
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener  = new IabHelper.OnIabPurchaseFinishedListener(){
		public void onIabPurchaseFinished(IabResult result, Purchase info){
			Log.d("aok", result.getMessage());
			if(mHelper != null && info != null){
				// Only a purchase for the SKU being bought counts; a different SKU is reported as
				// failed only when the result itself is a failure.
				if(currentPurchaseSKU.equals(info.getSku())) {
					currentPurchaseInfo = info; 
					JSONObject obj = new JSONObject();
					try {
						obj.put("token",info.getToken());
						obj.put("sku", info.getSku());
						obj.put("orderId",info.getOrderId());
						UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseAwaitingConfirmation", obj.toString());
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
				} else { 
					if(result.isFailure()){
						Log.d("aok", "purchase is fail.....");
						UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "google server response code is " + result.getResponse());
					}
				}
			} else {
				UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "google server response code is " + result.getResponse());
			}
		}
    };

    //消费商品函数
   	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
   		public void onConsumeFinished(Purchase purchase, IabResult result) {
   	        if (mHelper != null) {
   	            if (result.isSuccess()) {
   	                Log.d("aok", "consume finish is success....");
   	                // Cleared after a successful consume, so a second transitionFinish finds
   	                // nothing and just logs.
   	                currentPurchaseInfo = null;
   	            }
   	            else if (result.isFailure()) {
   	                Log.d("aok", "consume finish is fail....");
   	            }
   	        }
   		}
   	};
}
