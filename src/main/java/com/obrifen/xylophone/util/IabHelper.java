/*
 * Wraps the billing service's two operations in listener callbacks. queryInventory reads each
 * owned item's purchase data on the calling thread and parses it into a Purchase. It then reports
 * either a filled Inventory or, at the first JSON error, an error result with a null inventory. A
 * purchase spans two calls: launchPurchaseFlow stores the request code and listener and starts the
 * purchase screen. The activity must then pass its onActivityResult arguments to
 * handleActivityResult, which matches the request code, clears the pending listener and reports
 * exactly one result.
 */
package com.obrifen.xylophone.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

/**
 * Asks the store for the items the user owns and runs the purchase of one item.
 */
public class IabHelper {

	/**
	 * Store response codes; IabResult treats 0 as the only success, so any other code here counts
	 * as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/** Extras of the purchase screen's result. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	/**
	 * Only one purchase can be pending: a second launchPurchaseFlow overwrites the code and
	 * listener of the first, which is then never called.
	 */
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {
		// Keeps the application context, not the caller's, so the helper does not hold on to an
		// activity.
		mContext = context.getApplicationContext();
	}

	public void queryInventory(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		try {
			for (String purchaseData : BillingService.getPurchases(mContext)) {
				inventory.addPurchase(new Purchase(purchaseData));
			}
		} catch (JSONException e) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e.getMessage()), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
	}

	/** Opens the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		activity.startActivityForResult(BillingService.getBuyIntent(sku), requestCode);
	}

	/** Hands the purchase screen's result to the pending purchase's listener; false when it is not that screen's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code returns false
		// and the listener fires only once.
		mPurchaseListener = null;

		// A missing result Intent counts as an error, so with no data the purchase cannot succeed.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		IabResult result;
		Purchase purchase = null;
		// A cancel wins over whatever response code the extras carry.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			// A response of 0 that still fails, such as RESULT_OK with no purchase data, is
			// reported as 6 so that isFailure holds; other codes pass through unchanged.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed.");
		} else {
			try {
				purchase = new Purchase(purchaseData);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase succeeded.");
			} catch (JSONException e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e.getMessage());
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
}
