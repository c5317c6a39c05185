package com.obrifen.xylophone.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the user owns, by SKU.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	/** The purchase of sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
