/*
 * Wraps Google Play in-app billing through IabHelper and reports each outcome to native code
 * through the three native methods at the end. getProduct fills the shared SKU list and, on its
 * first call, starts a looper thread whose MyHandler runs setup; later calls and purchaseProduct
 * post messages to that handler instead. Setup leads to an inventory query, which reports each
 * SKU's details and then consumes at most one owned purchase. A purchase result likewise leads to
 * consumption, and a successful consume hands the purchase JSON and signature to native code.
 * Setup, query, purchase and consume failures all go through complain.
 */
package com.fennonia.CoreMobile.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.fennonia.CoreMobile.android.util.IabHelper;
import com.fennonia.CoreMobile.android.util.IabResult;
import com.fennonia.CoreMobile.android.util.Inventory;
import com.fennonia.CoreMobile.android.util.Purchase;
import com.fennonia.CoreMobile.android.util.SkuDetails;
import com.fennonia.sanguo.android.Sanguo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

//----------------------------------------------------------------------------------------

public class SystemStore {

	/**
	 * Shared by the listeners, the store thread and onActivityResult; storePrepare creates it
	 * once, onDestroy clears it, and the next getProduct call creates a new one.
	 */
	static IabHelper mHelper = null;
	/**
	 * SKUs from the latest getProduct call; the same list object is reused across calls and is
	 * read by the inventory query and by both loops in the inventory listener.
	 */
	static List<String> mSkuList = null;
	/**
	 * Set by StoreThread after its Looper is prepared; until then purchaseProduct and repeat
	 * getProduct calls drop their requests without any report.
	 */
	private static Handler m_StoreHandler = null;
	//-----------------------------------------------------------------------------------------------
	//										从服务器上，取得用户自己的物品
	//-----------------------------------------------------------------------------------------------
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =	new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("SystemStore", "Query inventory finished.");
			// On failure native code gets a single error through complain and never receives
			// onGetProductFinished for this request.
			if (result.isFailure()) {			// Is it a failure?
				complain("Failed to query inventory: " + result);
				return;
			}
			Log.d("SystemStore", "Query inventory was successful.");
			//--------------------------------------------------------------------
			//						尝试回去商品信息
			//--------------------------------------------------------------------
			for (int i = 0; i < mSkuList.size(); i++) {
				// SKUs the query returned no details for are skipped, so native code gets one
				// onGetProductDetail per SKU that has details, in list order.
				String sku = mSkuList.get(i);
				SkuDetails skuDetails = inventory.getSkuDetails(sku);
				if (skuDetails == null) continue;
				onGetProductDetail(skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
			}
	         //--------------------------------------------------------------------
	         //						清理商品信息
	         //--------------------------------------------------------------------
	         for (int i = 0; i < mSkuList.size(); i++) {
	        	 String sku = mSkuList.get(i);
	        	 Purchase goldPurchase = inventory.getPurchase(sku);
	        	 // Only the first owned SKU in list order is consumed; for a list [a, b] where
	        	 // both are owned, only a is consumed in this pass.
	        	 if (goldPurchase != null && verifyDeveloperPayload(goldPurchase)) {
	        		 Log.d("SystemStore", "We have " + sku + ". Consuming it.");
	        		 mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
	        		 // Returning here skips onGetProductFinished, so on this path the consume
	        		 // listener's result is the only report native code gets.
	        		 return;
	        	 }
	         }
	        Log.d("SystemStore", "Initial inventory query finished.");
			// Reached only when no listed SKU has an owned purchase that passes the payload check.
			onGetProductFinished();
		}
	}; 
	
	//------------------------------------------------------------------------------------------------
	//													购买商品结果返回
	//------------------------------------------------------------------------------------------------
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d("SystemStore", "Purchase finished: " + result + ", purchase: " +	purchase);
			// A failed result and a rejected payload both end in complain; only a purchase that
			// passes both is consumed, and its result then arrives at mConsumeFinishedListener.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
			}
			else if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
			}
			else {
				Log.d("SystemStore", "Purchase successful.");
				Log.d("SystemStore", "Purchase is " + purchase.getSku() + ". Starting consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

    /**
     * Ends both the inventory path and the purchase path: on success native code receives the
     * original JSON and signature with both flags false, on failure complain sends the error with
     * is_present true.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
         // Called when consumption is complete
         public void onConsumeFinished(Purchase purchase, IabResult result) {
        	 Log.d("SystemStore", "Consumption finished. Purchase: " + purchase +	", result: " + result);
             if (result.isSuccess()) {
                 Log.d("SystemStore", "Consumption successful. Provisioning.");
                 String purchaseData = purchase.getOriginalJson();
                 String dataSignature = purchase.getSignature();
                 onPurchaseProductFinished(purchaseData, dataSignature, false, false, "");
             }
             else {
                 complain("Error while consuming: " + result);
             }
             Log.d("SystemStore", "End consumption flow.");
         }
    };
	//---------------------------------------------------------------------------------------------------
	static boolean verifyDeveloperPayload(Purchase p) {
         return true;
     }
	//---------------------------------------------------------------------------------------------------
	static final String TAG = "SystemStore";
	//---------------------------------------------------------------------------------------------------
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

         Log.d("SystemStore", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
         boolean retVal = true;
         // Returns true only when IabHelper recognised and processed the result of its own
         // purchase flow, so the caller can handle other results itself; mHelper must already
         // exist, which storePrepare ensures.
         if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
             retVal = false;
         }
         else {
             Log.d(TAG, "onActivityResult handled by IABUtil.");
         }
         return retVal;
     }
     
  //---------------------------------------------------------------------------------------------------
     static final int RC_REQUEST = 10001;			// (arbitrary) request code for the purchase flow
     
	//---------------------------------------------------------------------------------------------------    
     public static boolean isStoreEnabled() {
         // Detects billing support by asking the package manager whether any installed service
         // resolves the billing bind action; nothing is bound, and an empty match list yields
         // false.
         Intent serviceIntent =  new Intent("com.android.vending.billing.InAppBillingService.BIND");

         return (!Cocos2dxActivity.getContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty());
     }
     
   //---------------------------------------------------------------------------------------------------     
     // XORs each character with the repeating key, then Base64-encodes the result
     private static String XORencode(String s, String k)
     {
    	 byte[] b = new byte[s.length()];
    	 for (int i = 0; i < s.length(); i++) {
    		 // The key index wraps with i % k.length(), so a three-character key is reused at
    		 // positions 0, 3, 6 and so on; only the low byte of each character is kept.
    		 byte m = (byte) k.charAt(i % k.length());
    		 byte n = (byte) s.charAt(i);
    		 b[i] = (byte)(m ^ n);
    	 }
    	 String encode_string = Base64.encodeToString(b, Base64.DEFAULT);
    	 return encode_string;
     }

     //---------------------------------------------------------------------------------------------------     
     // Reverses XORencode: Base64-decodes, then XORs each byte with the repeating key
     private static String XORdecode(String s, String k) {
    	 
    	 // Decoding comes first so the XOR runs over the same raw bytes XORencode produced; the
    	 // same key must be used for both.
    	 byte[] b = Base64.decode(s, Base64.DEFAULT);
    	 StringBuilder builder = new StringBuilder();
    	 for (int i = 0; i < b.length; i++) {
    		 byte m = (byte) k.charAt(i % k.length());
    		 byte n = b[i];
    		 builder.append((char)(m ^ n));
    	 }
         String decode_string = builder.toString();
    	 return decode_string;
     }    
     
  //-------------------------------------------------------------------------------------------------------
     public static void storePrepare() 
     {
         // The helper is built only once; later calls only turn debug logging on again for the
         // existing helper.
         if (mHelper == null) 
         {
             String key = "";
             String base64EncodedPublicKey = "";
             
             //-----------------------------------------------------------------------------------------------
             // Construct the(and initialize) helper
             //-----------------------------------------------------------------------------------------------
             base64EncodedPublicKey = XORdecode(base64EncodedPublicKey, key);
             Log.d(TAG, "Creating IAB helper.");
             mHelper = new IabHelper(Cocos2dxActivity.getContext(), base64EncodedPublicKey);
         }
         mHelper.enableDebugLogging(true);
     }
     //---------------------------------------------------------------------------------------------------
     public static void getProduct(String[] product_id_set)
     {
    	 // Makes sure mHelper exists before the store thread or a posted message uses it.
    	 storePrepare();
    	 if (mSkuList == null) mSkuList = new ArrayList<String>() ;
    	 // Drops SKUs from any earlier call so the query and the listeners see only this request's
    	 // IDs.
    	 mSkuList.clear();
    	 for (int i = 0; i < product_id_set.length; i++) {
    		 mSkuList.add(product_id_set[i]);
		} 
    	 // The first call starts the looper thread, which runs setup itself; later calls post
    	 // HANDLER_GET_PRODUCT to it, and are dropped if the thread has not yet set
    	 // m_StoreHandler.
    	 if (m_work_thread == null) {
	    	 m_work_thread = new StoreThread();
	    	 m_work_thread.start();
    	 }
    	 else {
    		 if (m_StoreHandler != null) {
    			Message	msg = new Message();
    			msg.what = MyHandler.HANDLER_GET_PRODUCT;
   				m_StoreHandler.sendMessage(msg);
    		}
    	 }
     }
     
   //---------------------------------------------------------------------------------------------------
     public static void purchaseProduct(String ProductId, String payload) {
    	// Product ID and payload travel to the store thread as a map in msg.obj; nothing is sent
    	// unless getProduct has already started the thread.
    	Map<String, String> prop = new HashMap<String, String>();
 		prop.put("ProductId", ProductId);
 		prop.put("payload",	payload);
    	if (m_StoreHandler != null) {
			Message	msg = new Message();
			msg.what = MyHandler.HANDLER_PURCHASE_PRODUCT;
			msg.obj = prop;
			m_StoreHandler.sendMessage(msg);
		}
     }
     
     //---------------------------------------------------------------------------------------------------
     public static void onDestroy() {
    	 Log.d(TAG, "Destroying helper.");
         // Only the helper is released; the store thread and its handler keep running, and the
         // next getProduct call builds a new helper through storePrepare.
         if (mHelper != null) mHelper.dispose();
         mHelper = null;
     }
     //---------------------------------------------------------------------------------------------------
 	  //											消息处理
     //---------------------------------------------------------------------------------------------------
     static class MyHandler extends Handler 
     {
    	/**
    	 * Message codes the store thread dispatches on in handleMessage.
    	 */
    	public static final int HANDLER_GET_PRODUCT = 0x1;
    	public static final int HANDLER_PURCHASE_PRODUCT = 0x2;
    	public static final int HANDLER_EXIT_THREAD = 0x3;
    	             
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored once the thread is interrupted; HANDLER_EXIT_THREAD quits the
			// looper, which ends Looper.loop in StoreThread.run and with it the thread.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case HANDLER_GET_PRODUCT:
					handleMessage_GET_PRODUCT();
					break;
				case HANDLER_PURCHASE_PRODUCT:
					handleMessage_PURCHASE_PRODUCT(msg);
					break;
				case HANDLER_EXIT_THREAD:
					if (m_StoreHandler != null) {
						m_StoreHandler.getLooper().quit();
						Log.i(TAG, "stop");
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		
		//---------------------------------------------------------------------------------------------------
		public static void handleMessage_GET_PRODUCT()
		{
			mHelper.dispose();
			Log.d("SystemStore", "Starting setup.");
			//---------------------------------------------------------------------------------------------------
			//										配置并初始化 
			//---------------------------------------------------------------------------------------------------
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
			    // Only a successful setup starts the inventory query, which asks for item details
			    // for the current mSkuList and delivers its result to mGotInventoryListener.
			    public void onIabSetupFinished(IabResult result) {
			        Log.d("SystemStore", "Setup finished.");
			        if (!result.isSuccess()) { 								// Oh noes, there was a problem.
			            complain("Problem setting up in-app billing: " + result);
			            return;
			        }
			        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
			        Log.d("SystemStore", "Setup successful. Querying inventory.");
			        mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener );
			    }
			});
		}
		
		//---------------------------------------------------------------------------------------------------
		public static void handleMessage_PURCHASE_PRODUCT(Message msg)
		{
			// Unchecked cast; purchaseProduct is the only sender in this class and always stores a
			// map of String to String.
			Map<String, String> prop= (Map<String, String>) msg.obj;
			String ProductId = prop.get("ProductId");
			Log.d("SystemStore", "Launching purchase flow for " + ProductId + ".");
			String payload = prop.get("payload");
			
			// The purchase flow needs the current game activity, taken from the reference held by
			// Sanguo's handler.
			Sanguo	theActivity = Sanguo.m_handler.m_Activity.get();
			
			// Marks in Sanguo that a Play purchase is pending before the flow starts; the outcome
			// later arrives at mPurchaseFinishedListener.
			Sanguo.m_waiting_googleplay = true;
			mHelper.launchPurchaseFlow(theActivity, ProductId, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
     }
     //----------------------------------------------------------------------------------------------------
     // 											Async Thread
     //---------------------------------------------------------------------------------------------------- 
     static  class StoreThread extends Thread {
    	 
    	 @Override
    	 public void run() {
    		 Log.i(TAG, "StoreThread start");
    		 try {
    			 // The Looper must be prepared before MyHandler is created so the handler binds to
    			 // this thread; setup then starts here, before loop() begins processing posted
    			 // messages.
    			 Looper.prepare();
    			 m_StoreHandler = new MyHandler();
    			 MyHandler.handleMessage_GET_PRODUCT();
    			 Looper.loop();
    		 } 
    		 catch (Exception e) {}
    	 }
    }
     //----------------------------------------------------------------------------------------------------
     private static StoreThread m_work_thread = null;
     //---------------------------------------------------------------------------------------------------- 
     private static void complain(String message) {
         Log.d("SystemStore", "complain: " + message);
         // Every error reaches native code as a purchase result with empty data and signature,
         // is_present true, is_user_cancel false and the message text.
         onPurchaseProductFinished("", "", true, false, message);
     }
     //---------------------------------------------------------------------------------------------------- 
 	public static native void onGetProductDetail(String skuDetails_getSku, String skuDetails_getTitle, String skuDetails_getDescription, String skuDetails_getPrice);
 	
 	/**
 	 * Signals that the detail reports for one getProduct call are complete; it is not sent when
 	 * the query fails or when an owned purchase is consumed.
 	 */
 	public static native void onGetProductFinished();

 	public static native void onPurchaseProductFinished(String purchaseData, String dataSignature,boolean is_present, boolean is_user_cancel, String purchaseMessage);
 }
