/*
 * Shows a rating prompt with OK and cancel buttons that call the listeners passed in.
 */
package com.obrifen.xylophone;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class Utility { 

	public static void showRateDialog(Context context,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// The dialog is not cancelable, so only one of the two buttons closes it; any exception
		// while building or showing is logged under error_dialog and not rethrown, so the caller
		// continues.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.rate_rating)
			.setCancelable(false)
			.setPositiveButton(R.string.rate_ok, positiveListener)
			.setNegativeButton(R.string.rate_cancel, negativeListener);
			AlertDialog display = builder.create();
			display.show();
		} catch (Exception e) {
			Log.e("error_dialog", e.toString());
		}
	}
	
	
}
