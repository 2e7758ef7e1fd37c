package com.fennonia.CoreMobile.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the details of the products asked for and the purchases the player owns.
 */
public class Inventory {
	Map<String, SkuDetails> m_sku_map = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_purchase_map = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return m_sku_map.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return m_purchase_map.get(sku);
	}
}
