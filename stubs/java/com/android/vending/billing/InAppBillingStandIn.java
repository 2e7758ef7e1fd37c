/*
 * Stand-in for Google Play's in-app billing service (a billing service, not rebuilt here). It holds
 * the products it is given and answers: billing supported, details of the known products only, no
 * owned purchases, and a buy screen for a known product that pays nothing (RESULT_CANCELED). It is
 * installed as the service that answers com.android.vending.billing.InAppBillingService.BIND.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, JSONObject> m_products = new LinkedHashMap<String, JSONObject>();

	public InAppBillingStandIn(Context context) {
		m_context = context;
	}

	public void addProduct(String sku, String title, String description, String price) throws JSONException {
		JSONObject product = new JSONObject();
		product.put("productId", sku);
		product.put("type", "inapp");
		product.put("title", title);
		product.put("description", description);
		product.put("price", price);
		m_products.put(sku, product);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_products.containsKey(sku)) {
				details.add(m_products.get(sku).toString());
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!m_products.containsKey(sku)) {
			return answer(RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent(m_context, BuyScreen.class).putExtra("sku", sku);
		Bundle answer = answer(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Nothing is ever bought here, so nothing is owned.
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}

	/** The purchase screen: it takes no payment and answers RESULT_CANCELED. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
