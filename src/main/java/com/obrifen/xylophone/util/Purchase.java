package com.obrifen.xylophone.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase data (JSON).
 */
public class Purchase {

	private final String mSku;

	public Purchase(String purchaseData) throws JSONException {
		mSku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
