package com.fennonia.CoreMobile.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signs it: the original JSON and its signature are kept as
 * they came, for the game's server to check again.
 */
public class Purchase {
	String m_original_json;
	String m_signature;
	String m_sku;
	String m_token;

	public Purchase(String json, String signature) throws JSONException {
		m_original_json = json;
		m_signature = signature;
		JSONObject o = new JSONObject(json);
		m_sku = o.optString("productId");
		m_token = o.optString("purchaseToken");
	}

	public String getSku() { return m_sku; }
	public String getOriginalJson() { return m_original_json; }
	public String getSignature() { return m_signature; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + m_original_json;
	}
}
