/*
 * Stand-in for Google Play's in-app billing service, which can't run here. It answers unpaid:
 * the user owns nothing unless a test's own call records a purchase. It hands out the Intent of
 * the store's purchase screen; nothing here answers that screen.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BillingService {

	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final String EXTRA_SKU = "ITEM_ID";

	private static final String OWNED = "owned";

	private BillingService() {
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("billing_service", Context.MODE_PRIVATE);
	}

	/** The purchase data (JSON) of each item that the user owns. */
	public static Set<String> getPurchases(Context context) {
		return store(context).getStringSet(OWNED, Collections.<String>emptySet());
	}

	/** Records a paid purchase; only tests call it. */
	public static void recordPurchase(Context context, String purchaseData) {
		Set<String> owned = new HashSet<String>(getPurchases(context));
		owned.add(purchaseData);
		store(context).edit().putStringSet(OWNED, owned).commit();
	}

	/** The Intent of the store's purchase screen for one item. */
	public static Intent getBuyIntent(String sku) {
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku);
	}
}
