/*
 * Runs one in-app billing session against the Play billing service. startSetup binds the service
 * and sets m_service, which the purchase, query and consume calls all use, so they belong after a
 * successful setup. A purchase goes out through launchPurchaseFlow, which stores the request code
 * and listener, and comes back when the activity passes its result to handleActivityResult.
 * queryInventoryAsync and consumeAsync make their remote calls on a new thread and post the answer
 * back through a Handler of the calling thread. A purchase, whether just bought or listed as
 * owned, is kept only if verifyPurchase accepts its signature.
 */
package com.fennonia.CoreMobile.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): binds it, checks that billing is
 * supported, queries owned purchases and product details, launches the purchase screen, checks each
 * purchase's signature against the public key it was given, and consumes purchases. dispose()
 * unbinds and leaves the helper ready for a new startSetup().
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	// Billing API response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every remote call passes version 3 and the "inapp" type, so subscriptions are never queried
	 * or bought here.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	Context m_context;
	String m_public_key;
	boolean m_debug_log = false;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect or dispose; every
	 * remote call goes through it.
	 */
	IInAppBillingService m_service = null;
	/**
	 * Identifies the current binding; onServiceConnected compares itself against it, so a
	 * connection from a binding that was disposed or replaced does nothing.
	 */
	ServiceConnection m_service_conn = null;
	/**
	 * Set only when a buy intent is actually started; handleActivityResult ignores any result
	 * whose code differs.
	 */
	int m_request_code;
	/**
	 * Holds the listener of the purchase in flight; it is cleared once it has been answered, so
	 * each purchase is answered once.
	 */
	OnIabPurchaseFinishedListener m_purchase_listener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is used for binding, unbinding and the package name, so the same
		// context both binds and unbinds.
		m_context = ctx.getApplicationContext();
		m_public_key = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_debug_log = enable;
	}

	void logDebug(String msg) {
		if (m_debug_log) Log.d(TAG, msg);
	}

	/**
	 * Binds the billing service and checks that it supports in-app products. The listener hears
	 * from the main thread once the service is connected, or at once when no service is found.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the Play Store package makes the intent explicit, so only that package's service
		// can answer it.
		serviceIntent.setPackage("com.android.vending");
		// When nothing resolves, the listener is answered at once with code 3 and nothing is
		// bound, so dispose has nothing to unbind.
		if (m_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		m_service_conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				m_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// dispose sets m_service_conn to null and a later startSetup replaces it, so a
				// connection arriving for an old binding neither sets m_service nor calls its
				// listener.
				if (m_service_conn != this) return;	// disposed meanwhile
				m_service = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Setup successful.");
					} else {
						// Any nonzero code from isBillingSupported is passed through unchanged, so
						// the listener sees the billing API's own failure code.
						result = new IabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}
		};
		m_context.bindService(serviceIntent, m_service_conn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinding happens only when a binding was made; clearing the three fields afterwards
		// makes a late callback ignored and lets startSetup run again.
		if (m_service_conn != null) {
			m_context.unbindService(m_service_conn);
		}
		m_service_conn = null;
		m_service = null;
		m_purchase_listener = null;
	}

	/**
	 * Asks for the buy screen of sku and starts it for result; the answer comes back through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Constructing buy intent for " + sku);
		try {
			// extraData travels with the purchase as its developer payload and is returned with
			// the signed purchase data.
			Bundle buyIntentBundle = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored only after a good bundle and before the
			// screen starts, so a failed request leaves a pending flow's listener alone and
			// handleActivityResult can match the answer.
			m_request_code = requestCode;
			m_purchase_listener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the buy screen's answer. Returns false for any other request. A purchase succeeds only
	 * when its signature checks out against the public key.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity hand the result on to whatever else started it.
		if (requestCode != m_request_code) return false;

		IabResult result;
		Purchase purchase = null;
		// The cancel check comes first, so a cancelled screen reports -1005 even when it carries
		// data; any result code other than OK, or OK without data, gives -1006.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// A missing RESPONSE_CODE extra counts as OK, so the signature check then decides the
			// outcome.
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (!verifyPurchase(m_public_key, purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		// A second result with the same request code still returns true, but since the listener
		// was cleared nobody hears it.
		if (m_purchase_listener != null) m_purchase_listener.onIabPurchaseFinished(result, purchase);
		m_purchase_listener = null;
		return true;
	}

	/**
	 * Queries owned purchases and, when asked, the details of moreSkus off the calling thread, and
	 * answers the listener on the calling thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Created on the calling thread and bound to that thread's Looper, so the caller must run
		// on a thread that has one, such as the main thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced on the first nonzero response or exception;
				// product details are queried only after the owned purchases came back OK.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				final Inventory inventory = new Inventory();
				try {
					int response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, moreSkus);
					}
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult answer = result;
				handler.post(new Runnable() {
					public void run() {
						// The inventory is delivered even on failure, holding whatever was filled
						// before the error.
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes purchase off the calling thread and answers the listener on the calling thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase is consumed by its purchase token, read from the worker thread.
					int response = m_service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.m_token);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
					} else {
						result = new IabResult(response, "Error consuming sku " + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult answer = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		// Pages through owned purchases; each page returns the purchase data and signatures as
		// parallel lists, matched by index. For example, a first page with continuation token "t"
		// triggers a second call with "t", and a page with no token ends the loop.
		do {
			Bundle owned = m_service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			// A failing page returns its code at once, leaving the purchases of earlier pages in
			// the inventory.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(m_public_key, purchaseDataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
					inventory.m_purchase_map.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase signature verification failed, not adding: " + purchaseDataList.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && !continueToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// The SKUs to describe are the owned ones followed by moreSkus without repeats: owned {a}
		// and moreSkus [a, b] give [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inventory.m_purchase_map.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With no owned purchases and no extra SKUs the remote call is skipped and the query
		// counts as successful.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle details = m_service.getSkuDetails(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails skuDetails = new SkuDetails(json);
			inventory.m_sku_map.put(skuDetails.getSku(), skuDetails);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True when signature is signedData's SHA1withRSA signature under the Base64 X.509 public key.
	 * A missing or malformed key, data or signature fails.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Without a key, data or signature the purchase is refused before any decoding is tried.
		if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signature == null) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
