package com.fennonia.CoreMobile.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them, one JSON object a product.
 */
public class SkuDetails {
	String m_sku;
	String m_title;
	String m_description;
	String m_price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		m_sku = o.optString("productId");
		m_title = o.optString("title");
		m_description = o.optString("description");
		m_price = o.optString("price");
	}

	public String getSku() { return m_sku; }
	public String getTitle() { return m_title; }
	public String getDescription() { return m_description; }
	public String getPrice() { return m_price; }
}
